/*
 * Loads a tile grid and its scene objects from a binary resource, moves actors against per-tile
 * solidity flags, and draws the map through a static camera. The constructor resets the camera,
 * reads the scene named by Levels.sceneNames[id] and passes id to Actor.setLevel. moveSprite
 * relies on the tiles, tileFlags and tile sizes that this read fills in. Each frame, follow or
 * setCamera steers the camera, and updateShake and updateFlash advance the jitter and flash.
 * render draws the tiles first, then actors from CollisionGrid.buckets sorted into five layers,
 * with effects and the flash ordered by GameScene.level.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneMap implements GameResources {

	/**
	 * Static, so every SceneMap shares one camera. The constructor sets both values to 0 before
	 * loading.
	 */
	public static int cameraX = GameCanvas.viewX;
	public static int cameraY = GameCanvas.viewY;
	public static final int viewWidth = GameCanvas.viewWidth;
	public static final int viewHeight = GameCanvas.viewHeight;
	public int widthPx;
	public int heightPx;
	public int tileWidth;
	public int tileHeight;
	public int cols;
	public int rows;
	public int[][] tiles;
	public byte[][] tileFlags;
	public Image[] tileImages;
	public SceneObject[] objects;
	public boolean shaking;
	public byte shakeAmount;
	public byte shakeOffset;
	public byte shakeTicks;
	public boolean followX;
	public boolean followY;
	public boolean loaded;
	private int tileIndex;
	private int tileType = 0;
	private int startRow;
	private int startCol;
	private int visibleRows;
	private int visibleCols;
	/**
	 * Five buckets indexed by Actor.layer, rebuilt on every drawSprites call. An actor whose layer
	 * is outside 0 to 4 throws when added.
	 */
	public Actor[][] layers;
	public int flashColor;
	public int flashTicks;

	public SceneMap(int id) {
		resetCamera();
        loaded = true;
        loadScene(Levels.sceneNames[id]);
        Actor.setLevel(id);
    }

	private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
	}

	private void loadScene(String path) {
        try {
            // The stream is read in a fixed order: pixel height, pixel width, tile height, tile
            // width, rows, cols, one short per tile in row order, then an object count and that
            // many object records. Any exception is printed and swallowed, so a bad file leaves
            // whichever fields were already read.
            DataInputStream in= new DataInputStream("".getClass().getResourceAsStream(new StringBuffer("/scene/").append(path).append(".bin").toString()));
            heightPx = in.readShort();
            widthPx = in.readShort();
            tileHeight = in.readByte();
            tileWidth = in.readByte();
            rows = in.readShort();
            cols = in.readShort();
            tiles = new int[rows][cols];
            tileFlags = new byte[rows][cols];
            for (int row = 0; row < rows; ++row) {
				for (int col = 0; col < cols; ++col) {
					// Bit 1024 is tested before 2048, so a tile with both bits set gets flag 0.
					tiles[row][col] = in.readShort();
					// 0 and 1 mark the kinds of solid tile, -1 a free one
					tileFlags[row][col] = (tiles[row][col] & 1024) != 0 ? 0 : ((tiles[row][col] & 2048) != 0 ? (byte) 1 : -1);
				}
			}
            int objCount = in.readShort();
			if (objects != null) {
				objects = new SceneObject[0];
			}
			objects = new SceneObject[objCount];
			for (int i = 0; i < objCount; ++i) {
				objects[i] = new SceneObject(in.readUTF(), in.readByte(), in.readShort(), in.readShort(), in.readByte(), in.readByte());
			}
            in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cells come from integer division, before and after the move. Past the last row or column
	 * the sprite is killed; a negative cell leaves it unmoved.
	 */
	public final void moveSprite(Actor sprite) {
        // Java division truncates toward zero, so a position between -tileWidth+1 and -1 still
        // maps to cell 0. For example, with tileWidth 16, posX 40 and velX 10, c1 is 2 and c2 is
        // 3.
        int c1 = sprite.posX / tileWidth;
        int c2 = (sprite.posX + sprite.velX) / tileWidth;
        int r1 = sprite.posY / tileHeight;
        int r2 = (sprite.posY + sprite.velY) / tileHeight;

        if (r2 > tiles.length - 1 || r1 > tiles.length - 1 ||
        		c2 > cols - 1 || c1 > cols - 1) {
        	sprite.kill();
        	return;
        }
		if (c2 < 0 || c1 < 0 || r2 < 0 || r1 < 0) {
			return;
		}
        // Each collide method moves the actor itself when the path is clear and returns false. On
        // a hit it trims the velocity and returns true, and the following move applies that
        // trimmed step, so each axis moves once.
        if (sprite.velX != 0 && collideHorizontal(sprite)) {
            sprite.move(sprite.velX, 0);
        }
        if (sprite.velY != 0 && collideVertical(sprite)) {
            sprite.move(0, sprite.velY);
        }
    }

	/**
	 * Scans pixel by pixel from posY in the direction of velY, staying in the column under posX. A
	 * hit at step i cuts the move to i-1 pixels: with velY 5 and a flag-0 tile at step 3, velY
	 * becomes 2. Going up, any flag other than -1 or 1 stops the move.
	 */
	private boolean collideVertical(Actor sprite) {
        int i = 0;
        int col = sprite.posX / tileWidth;
        if (sprite.velY > 0) {
            for (i = 0; i < sprite.velY; ++i) {
                int row = (sprite.posY + i) / tileHeight;
                if (tileFlags[row][col] == 0) {
                    sprite.velY = i - 1;
                    return true;
                } else if (tileFlags[row][col] == 1 && tileFlags[row][col] == -1) {
                	sprite.velY = i - 1;
                    return true;
                }
            }
        } else {
            for (i = 0; i < -sprite.velY; ++i) {
                int row = (sprite.posY - i) / tileHeight;
                if (tileFlags[row][col] != -1 && tileFlags[row][col] != 1) {
                    sprite.velY = -(i - 1);
                    return true;
                }
            }
        }
        sprite.move(0, sprite.velY);
        return false;
    }

	/**
	 * Scans pixel by pixel along velX within the row under posY. Flags -1 and 1 are passable
	 * sideways, so only flag-0 tiles stop the move. A hit at step i sets the step to i-1 pixels,
	 * with the sign restored when moving left.
	 */
	private boolean collideHorizontal(Actor sprite) {
        int i = 0;
        int row = sprite.posY / tileHeight;
        if (sprite.velX > 0) {
            for (i = 0; i < sprite.velX; ++i) {
                int col = (sprite.posX + i) / tileWidth;
                if (tileFlags[row][col] != -1 && tileFlags[row][col] != 1) {
                	sprite.velX = i - 1;
                    return true;
                }
            }
        } else {
            for (i = 0; i < -sprite.velX; ++i) {
                int col = (sprite.posX - i) / tileWidth;
                if (tileFlags[row][col] != -1 && tileFlags[row][col] != 1) {
                	sprite.velX = -(i - 1);
                    return true;
                }
            }
        }
        sprite.move(sprite.velX, 0);
        return false;
    }

	public final void setFollow(int x, int y, int speed, int snap) {
		followX = true;
		followY = true;
    }

	public final void startShake(boolean shakeX, boolean shakeY, byte amplitude, byte duration) {
        shaking = shakeY;
        shakeAmount = amplitude;
        shakeTicks = duration;
    }

	public final void updateShake() {
		// Trace with amplitude 4 and duration 3. The offset goes -3, 2, -1 as the amount drops by
		// one per tick and the sign flips when the remaining ticks are even. On the fourth call
		// the tick test fails and all shake state is cleared.
		if (shaking && shakeTicks-- > 0) {
			if (shakeAmount-- <= 0) {
				shakeAmount = 0;
			} else {
				shakeAmount = shakeAmount--;
			}
			shakeOffset = shakeAmount;
            if (shakeTicks % 2 == 0) {
            	shakeOffset = (byte) -shakeOffset;
            }
        } else {
        	shaking = false;
        	shakeTicks = 0;
        	shakeAmount = 0;
            shakeOffset = 0;
        }
    }

	public final void follow(int x, int y, int fractionX, int fractionY) {
        followSmooth(x, y, fractionX, fractionY, 1, 1);
    }

	/**
	 * Aims to centre the view on the target and moves the given percentage of the remaining gap,
	 * never less than minStep. With a gap of 100 at 10% the step is 10. With a gap of 5 at 10% the
	 * step would be 0, so it is raised to 1. setCamera then applies the clamping.
	 */
	private void followSmooth(int targetX, int targetY, int fractionX, int fractionY, int minStepX, int minStepY) {
		int offsetX = (viewWidth >> 1);
        int destX = targetX - offsetX;
        int offsetY = (viewHeight >> 1);
        int destY = targetY - offsetY;
        int stepX = 0;
        if (destX != cameraX && Math.abs(stepX = (destX - cameraX) * fractionX / 100) < minStepX) {
            stepX = destX < cameraX ? -minStepX : minStepX;
        }
        int stepY = 0;
        if (destY != cameraY && Math.abs(stepY = (destY - cameraY) * fractionY / 100) < minStepY) {
            stepY = destY < cameraY ? -minStepY : minStepY;
        }
        setCamera(cameraX + stepX, cameraY + stepY);
    }

	/**
	 * Each axis changes only while its follow flag is set. X is clamped to at least 0 and then to
	 * at most cols*tileWidth - viewWidth; a map narrower than the view therefore ends up negative.
	 * Y is capped by heightPx - viewHeight. While shaking, the shake offset is then added in place
	 * of the floor at 0.
	 */
	public final void setCamera(int x, int y) {
		if (followX) {
			cameraX = x;
			cameraX = x > 0 ? cameraX : 0;
			int maxPx = cols * tileWidth;
	        cameraX = cameraX + viewWidth > maxPx ? maxPx - viewWidth : cameraX;
        }

		if (followY) {
			cameraY = y;
            cameraY = y + viewHeight > heightPx ? heightPx - viewHeight : cameraY;
            cameraY = shaking ? cameraY + shakeOffset : cameraY > 0 ? cameraY : 0;
        }
    }

	private void drawTiles(Graphics g) {
		if (!loaded) {
			return;
        }
        // One extra row and column cover partly visible tiles, and the counts are clamped so the
        // inclusive loops below stop at the last index. Negative tile values are skipped. The low
        // 8 bits pick the image. An exception on one tile skips only that tile.
        startRow = cameraY < 0 ? 0 : cameraY / tileHeight;
        startCol = cameraX < 0 ? 0 : cameraX / tileWidth;
        visibleRows = GameCanvas.canvasHeight / tileHeight + 1;
        visibleCols = GameCanvas.canvasWidth / tileWidth + 1;
        if (startRow + visibleRows >= tiles.length) {
        	visibleRows = tiles.length - 1 - startRow;
        }
        if (startCol + visibleCols >= tiles[0].length) {
        	visibleCols = tiles[0].length - 1 - startCol;
        }
        int drawX = 0;
        for (int row = startRow; row <= startRow + visibleRows; ++row) {
        	for (int col = startCol; col <= startCol + visibleCols; ++col) {
            	try {
            		if (tiles[row][col] < 0) {
                        continue;
                    }
                    tileIndex = tiles[row][col] & 255;
                    drawX = col * tileWidth - cameraX;
                    int drawY = row * tileHeight - cameraY;
                    // The resulting values are Sprite transform constants: 256 gives 1 (mirror
                    // then rotate 180, a vertical flip), 512 gives 2 (mirror), and both bits give
                    // 3 (rotate 180).
                    if (tiles[row][col] < 255) {
                        tileType = 0;
                    } else {
                        // bits 8 and 9 select the drawRegion transform
                        tileType = (tiles[row][col] & 768) == 768 ? 3 : (DrawUtil.hasFlag(tiles[row][col], 256) ? 1 : (DrawUtil.hasFlag(tiles[row][col], 512) ? 2 : 0));
                    }
                    if (tileType == 0) {
                    	g.drawImage(tileImages[tileIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                    	g.drawRegion(tileImages[tileIndex], 0, 0, tileWidth, tileHeight, tileType, drawX, drawY, 0);
                    }
                } catch (Exception ignored) {}
            }
		}
    }

	private void initLayers() {
		layers = new Actor[5][0];
    }

	/**
	 * Bubble sort within each layer by ascending posY, so actors lower on screen are drawn later
	 * and appear over those above them.
	 */
	private void sortLayers() {
		for (int i = 0; i < layers.length; ++i) {
			int j = (layers[i]).length - 1;
			for (; j > -1; --j) {
				for (int k = 0; k < j; ++k) {
					if ((layers[i])[k].posY > (layers[i])[k + 1].posY) {
						Actor t = (layers[i])[k];
						(layers[i])[k] = (layers[i])[k + 1];
						(layers[i])[k + 1] = t;
					}
				}
			}
		}
    }

	/**
	 * Rebuilt from scratch on every draw, so layer membership always reflects the current buckets
	 * and their layer fields.
	 */
	private void drawSprites(Graphics g) {
		initLayers();
		for (int row = 0; row < CollisionGrid.buckets.length; ++row) {
			Actor[] arr = CollisionGrid.buckets[row];
			for (int col = 0; col < arr.length; ++col) {
				addToLayer(arr[col]);
			}
		}
        sortLayers();
        drawLayers(g);
    }

	private void drawLayers(Graphics g) {
		for (int layer = 0; layer < layers.length; ++layer) {
			Actor[] layerRow = layers[layer];
			for (int col = 0; col < layerRow.length; ++col) {
                layerRow[col].draw(g);
            }
		}
    }

	private void addToLayer(Actor sprite) {
		// Actors in one bucket were added with that same layer value, so the comparison does not
		// move the insert point and the actor is appended. sortLayers then imposes the y order.
		int insertPos = (layers[sprite.layer]).length;
		for (int i = 0; i < (layers[sprite.layer]).length; ++i) {
			if (sprite.layer > (layers[sprite.layer])[i].layer) {
				insertPos = i;
                break;
            }
		}

		layers[sprite.layer] = Actor.expandArray(layers[sprite.layer], insertPos, 1);
        (layers[sprite.layer])[insertPos] = sprite;
    }

	public final void updateFlash() {
        if (flashTicks > 0) {
        	// Alternates black and white on even and odd frames while ticks remain. tickFlash
        	// decrements unconditionally, so flashTicks keeps falling below zero, and drawFlash
        	// fills only while it is positive.
        	flashColor = (DrawUtil.frameCount & 1) == 0 ? 0xff000000 : 0xffffffff;
        }
        tickFlash();
    }

	private void tickFlash() {
		flashTicks--;
    }

	private void drawFlash(Graphics g) {
		if (flashTicks > 0) {
            DrawUtil.fillRect(g, GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight, flashColor);
        }
    }

	public final void render(Graphics g) {
		drawTiles(g);
		// In level 0 the effects lie under the actors and the flash covers everything. In other
		// levels the flash is painted first, so effects and actors show over it.
		if (GameScene.level == 0) {
		    GameCanvas.drawEffects(g);
			drawSprites(g);
	        drawFlash(g);
		} else {
			drawFlash(g);
			GameCanvas.drawEffects(g);
	        drawSprites(g);
		}
    }
    public static final SceneObject[] insertSlots(SceneObject[] arr, int pos, int stride) {
        // Allocates an array stride elements longer and leaves the copying and gap placement to
        // DrawUtil.copySlots.
        return (SceneObject[]) DrawUtil.copySlots(arr, arr.length, pos, stride, new SceneObject[arr.length + stride]);
    }
}
