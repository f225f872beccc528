import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class parses text and paints text and scroll bars on a render context.
 */
public final class ScrollText {

    /**
     * Default key masks: line up, line down, page up, page down.
     */
    public static final int[] defaultKeyMasks = {
        4100,
        8448,
        16400,
        327712
    };
    /**
     * Key masks used for scrolling input.
     */
    public int[] keyMasks = defaultKeyMasks;
    /**
     * Scroll mode: 0 user scrolled, 1 paged, 2 automatically scrolled.
     */
    public int mode;
    /**
     * Layout flags: 1 fits the width to the text, 2 shrinks the height to the text, 4 grows the height to the text.
     */
    public int flags;
    /**
     * Default text colors and fill color of the text box.
     */
    public int fgColor, bgColor, boxColor;
    /**
     * Default scroll bar colors.
     */
    public int scrollTrackColor = 0xff666666, scrollThumbColor = 0xffaaaaaa;
    /**
     * Text formatting and scrolling settings.
     */
    public int defaultStyle = Font.STYLE_PLAIN,
        fontSize = Font.SIZE_SMALL,
        textAnchor = Graphics.TOP | Graphics.LEFT,
        scrollSpeed = 1;
    /**
     * Maximum dimensions and text parsing helpers.
     */
    private int maxWidth,
        maxHeight,
        contentHeight,
        lineHeight;
    /**
     * Text box dimensions and line wrap width.
     */
    public int textWidth,
        viewHeight,
        lineWidth;
    /**
     * Scroll rectangle pixel position.
     */
    private int scrollOffset;
    /**
     * Text lines.
     */
    public String lines[];
    /**
     * Used to compute step of user input.
     */
    private int pageStep, holdFrames = 0;
    /**
     * Stores text segments(break lines, colors, style).
     */
    private int[][] segments;
    /**
     * Used to scroll the text with user pointer input.
     */
    public int offsetAtTouch, touchAnchor;
    /**
     * Set once the text needs a scroll bar; lines are then wrapped 5 px narrower to leave room for
     * it.
     */
    private boolean scrolling;

    /**
     * Creates a new text.
     * @param mode scrolling mode
     * @param maxWidth maximum width
     * @param maxHeight maximum height
     * @param fgColor foreground color
     * @param bgColor background color
     * @param boxColor fill color of the text box
     * @param flags layout flags
     */
    public ScrollText(int mode, int maxWidth, int maxHeight, int fgColor, int bgColor, int boxColor, int flags) {
        this.mode = mode;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.boxColor = boxColor;
        this.flags = flags;
        // Starts empty so the paint loops work on text without modifiers.
        segments = new int[0][];
    }

    /**
     * Set text to display.
     * @param text text
     */
    public final void setText(String text) {
        // Saved so the caller's font size is restored at the end; parsing measures with fontSize.
        int lastFontSize = DrawUtil.font.getSize();

        DrawUtil.setFont(fontSize);

        clearLayout();

        lineHeight = DrawUtil.fontHeight + 2;

        Vector auxLines = new Vector();

        // Full width by default; it is reduced by 5 only when a reparse for scrolling happens.
        lineWidth = maxWidth;
        scrolling = false;

        StringBuffer line = new StringBuffer();
        int style = defaultStyle,
            fg = this.fgColor,
            bg = this.bgColor,
            length = text.length();

        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == '\n' || text.charAt(i) == '|') { // Hard carriage return.
                auxLines.addElement(line.toString()); // Wrap current line...
                line.setLength(0); // Start a new line.
            } else if (text.charAt(i) == '`') { // Text modifier(starts with ` char).
                // Each modifier adds one entry {line index, char position in that line, style, fg,
                // bg}, and the attributes take effect from that position. A backtick must be
                // followed by at least one character.
                int segIndex = segments.length;
                int[][] auxSeg = segments;

                segments = new int[segIndex + 1][];

                System.arraycopy(auxSeg, 0, segments, 0, segIndex);

                segments[segIndex] = new int[5];
                segments[segIndex][0] = auxLines.size(); // Line number.
                segments[segIndex][1] = line.length();     // Line char position.

                // Second character of modifier,
                // indicates color or style modifier.
                switch (text.charAt(i + 1)) {
                    case 'c': // Color modifier(ex;`c001122: R=00,G=11,B=22).
                        // Needs six hex digits after "`c". The i += 7 plus the loop's ++i skips
                        // all 8 chars, so "`cff0000" gives 0xffff0000.
                        fg = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xff000000; // 0xff000000 = opaque alpha.
                        i += 7; // Jump over the color modifier.
                        break;

                    case 'b': // Background color modifier(ex;`b001122: R=00,G=11,B=22).
                        bg = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xff000000; // 0xff000000 = opaque alpha.
                        i += 7; // Jump over the color modifier.
                        break;

                    case 's': // Style modifier, followed by N, C, S or A.
                        // An unknown style letter keeps the current style, but the three modifier
                        // chars are still skipped.
                        switch (text.charAt(i + 2)) {
                            case 'N':
                                style = Font.STYLE_PLAIN;
                                break;

                            case 'C':
                                style = 170;
                                break;

                            case 'S':
                                style = 256;
                                break;

                            case 'A':
                                style = 495;
                                break;
                        }

                        ++i; // Jump over style modifier.
                        i++; // Jump over the style modifier(2 chars).

                        break;
                }

                segments[segIndex][2] = style;
                segments[segIndex][3] = fg;
                segments[segIndex][4] = bg;
            } else {
                line.append(text.charAt(i));

                // The whole line is measured after each append. The overflowing char is removed
                // and revisited through --i, so it starts the next line.
                if (DrawUtil.textWidth(line.toString()) > lineWidth) { // Wrap chars.
                    line.setLength(line.length() - 1); // Remove last char from exceeded line.

                    --i; // Jump back the char(must be placed on the next line).

                    auxLines.addElement(line.toString());

                    line.setLength(0); // Start a new line.
                }
            }

            // A text ending in a line break also adds an empty last line. Empty text adds no
            // lines.
            if (i == length - 1) { // Add last line.
                auxLines.addElement(line.toString());
            }

            // Only user scrolled text whose height does not grow with the text gets a scroll bar.
            if (mode == 0 && !scrolling && (flags & 4) == 0) {
                int lineTotalHeight;

                // Check if scroll text is necessary.
                if ((lineTotalHeight = auxLines.size() * lineHeight) > maxHeight ||
                    lineTotalHeight == maxHeight && i < length - 1) { // Set scroll mode and reparse the text.
                    // Setting i to -1 restarts the parse at char 0 with the narrower width. The
                    // scrolling check makes this happen at most once. Equal height triggers a
                    // reparse only while chars remain, because another line would then overflow.
                    scrolling = true;
                    i = -1;
                    lineWidth = maxWidth - 5;

                    // Start parsing lines, and modifiers with their attributes.
                    auxLines.removeAllElements();
                    line.setLength(0);
                    segments = new int[0][];
                    style = defaultStyle;
                    fg = this.fgColor;
                    bg = this.bgColor;
                }
            }
        }

        lines = new String[auxLines.size()];

        auxLines.copyInto(lines);

        contentHeight = lines.length * lineHeight;

        if ((flags & 1) != 0) {
            lineWidth = 0;

            for (int i = 0; i < lines.length; i++) {
                int stringWidth;

                if ((stringWidth = DrawUtil.textWidth(lines[i])) > lineWidth) {
                    lineWidth = stringWidth;
                }
            }
            textWidth = lineWidth;

            if (scrolling) {
                textWidth += 5;
            }
        } else {
            textWidth = maxWidth;
        }

        if ((flags & 4) != 0) {
            viewHeight = contentHeight;
            pageStep = contentHeight;
        } else {
            // Example: maxHeight 100 and lineHeight 14 give a page of 7 lines, which is 98 px.
            pageStep = maxHeight / lineHeight * lineHeight; // Avoid a half line at user page scroll request.

            if ((flags & 2) != 0) {
                // With flag 2, text taller than the box is cut to whole lines.
                viewHeight = contentHeight <= maxHeight ? contentHeight : pageStep;
            } else {
                viewHeight = maxHeight;
            }
        }

        // Mode 2 starts one view height below the top, so the text scrolls in from the bottom.
        scrollOffset = (mode == 2) ? -viewHeight : 0;

        DrawUtil.setFont(lastFontSize);
    }

    public final void clearLayout() {
        if (lines != null) {
            segments = new int[0][];
            lines = null;
        }
    }

    /**
     * Paints text and scroll bars.
     * @param g render context
     * @param left left
     * @param top top
     */
    public final void paintText(Graphics g, int left, int top) {
        DrawUtil.fillRect(g, left, top, textWidth, viewHeight, boxColor);

        // clipRect only intersects the current clip, so the clip is saved here and restored after
        // the text is drawn.
        int lastClipX = g.getClipX(), lastClipY = g.getClipY(), lastClipWidth = g.getClipWidth(), lastClipHeight = g.getClipHeight(),
            firstLine, firstLineOffset;

        // Set text clip.
        g.clipRect(left, top, lineWidth, viewHeight);

        // A negative offset in mode 2 pushes line 0 down. Otherwise, an offset of 30 with
        // lineHeight 14 gives firstLine 2 drawn 2 px above the top, where it is clipped.
        if (mode == 2 && scrollOffset < 0) {
            firstLineOffset = -scrollOffset;
            firstLine = 0;
        } else {
            firstLine = scrollOffset / lineHeight;
            firstLineOffset = -scrollOffset % lineHeight;
        }

        // Mode 1 draws one page of lines and no more than that.
        int drawHeight = mode == 1 ? pageStep : viewHeight,
            lastFontSize = DrawUtil.font.getSize();

        DrawUtil.setFont(fontSize);

        int style = defaultStyle,
            fg = fgColor,
            bg = bgColor,
            i,
            j;

        // Finds the last modifier before the first visible line, so its attributes apply even
        // though its line is off-screen. If none exists, i ends at -1 and the scan starts from
        // segment 0.
        for (i = segments.length - 1; i >= 0; --i) {
            if (segments[i][0] < firstLine) {
                style = segments[i][2];
                fg = segments[i][3];
                bg = segments[i][4];
                break;
            }
        }

        j = i + 1;

        // Draw visible lines(first line to last visible line).
        for (int line = firstLine, xLeft; line < lines.length && firstLineOffset < drawHeight; ++line, firstLineOffset += lineHeight) {
            i = j;
            xLeft = left;

            // Text attributes(colors and style) should be handled too for the first line to draw,
            // even if the modified lines are not visible.
            int lastStartChar = 0;
            // Text before each modifier on this line is drawn with the old attributes, and then
            // the modifier's attributes take over.
            for (; i < segments.length; ++i) {
                if (segments[i][0] == line) {
                    String modifiedSegment = lines[line].substring(lastStartChar, segments[i][1]);

                    lastStartChar = segments[i][1];

                    j = i; // Save index for next line(is more optimal than repeat always the search).
                    DrawUtil.drawText(g, modifiedSegment, fg, bg, xLeft, top + firstLineOffset, lineWidth, DrawUtil.fontHeight, style, textAnchor);

                    xLeft += DrawUtil.textWidth(modifiedSegment);
                    style = segments[i][2];
                    fg = segments[i][3];
                    bg = segments[i][4];
                }
            }

            // The rest of the line after the last modifier.
            DrawUtil.drawText(g, lines[line].substring(lastStartChar, lines[line].length()), fg, bg, xLeft, top + firstLineOffset, lineWidth, DrawUtil.fontHeight, style, textAnchor);
        }

        DrawUtil.setFont(lastFontSize);

        g.setClip(lastClipX, lastClipY, lastClipWidth, lastClipHeight);

        if (scrolling) {
            // The bar is the rightmost 5 px column: 5 px end caps at top and bottom with the track
            // between them, which starts at top + 4 and is viewHeight - 8 tall.
            int xLeft = left + textWidth - 5,
                yTop = top + 5 - 1,
                height = viewHeight - 8,
                scrollThumbHeight,
                scrollThumbY;

            // Draw scroll background and corners.
            DrawUtil.fillBox(g, xLeft, top, 5, 5, 1, scrollTrackColor);
            DrawUtil.fillBox(g, xLeft, top + viewHeight - 5, 5, 5, 1, scrollTrackColor);
            DrawUtil.fillBox(g, xLeft, yTop, 5, height, 1, scrollTrackColor);

            // Draw scroll thumb corners and body.
            if ((scrollThumbHeight = (height - 2) * viewHeight / contentHeight) < 1) {
                scrollThumbHeight = 1;
            }

            // Maps the scroll offset onto the free track. With the numbers above, an offset of 49
            // out of 98 gives 44 * 49 / 98 + 1 = 23.
            scrollThumbY = (height - 2 - scrollThumbHeight) * scrollOffset / (contentHeight - viewHeight) + 1;

            // Three-pixel chevrons: this one points up at the top cap, and the next one points
            // down at the bottom cap.
            DrawUtil.fillRect(g, xLeft + 2, top + 1, 1, 1, scrollThumbColor);
            DrawUtil.fillRect(g, xLeft + 1, top + 2, 1, 1, scrollThumbColor);
            DrawUtil.fillRect(g, xLeft + 3, top + 2, 1, 1, scrollThumbColor);

            DrawUtil.fillRect(g, xLeft + 2, top + viewHeight - 2, 1, 1, scrollThumbColor);
            DrawUtil.fillRect(g, xLeft + 1, top + viewHeight - 3, 1, 1, scrollThumbColor);
            DrawUtil.fillRect(g, xLeft + 3, top + viewHeight - 3, 1, 1, scrollThumbColor);

            DrawUtil.fillRect(g, xLeft + 1, yTop + scrollThumbY, 3, scrollThumbHeight, scrollThumbColor);
        }
    }

    /**
     * Paints text and scroll bars in the specified area, using the specified alignment.
     * @param g render context
     * @param left area left
     * @param top area top
     * @param width area width
     * @param height area height
     * @param align text alignment
     */
    public final void paintAligned(Graphics g, int left, int top, int width, int height, int align) {
        paintText(g, DrawUtil.alignX(textWidth, left, width, align), DrawUtil.alignY(viewHeight, top, height, align));
    }

    /**
     * Handle user keys or touch input during text scroll.
     * @return true if the text is empty or its end has been reached
     */
    public final boolean handleInput() {
        // Check for empty text.
        if (lines == null || lines.length == 0) {
            return true;
        }

        switch (mode) {
            case 0:
                // Scroll touch input.
                if (GameCanvas.isPressed(0x8000000)) { // Touch started, remember pointer and offset.
                    touchAnchor = GameCanvas.frameY;
                    offsetAtTouch = scrollOffset;
                } else if (GameCanvas.isDown(0x8000000)) { // Touch dragged, move the text along with the pointer.
                    // Dragging the pointer up scrolls down. A touch at y 200 with offset 30,
                    // dragged to y 180, gives offset 50.
                    scrollOffset = offsetAtTouch + touchAnchor - GameCanvas.frameY;
                }

                // Scroll by a line or a page on key press, repeating once the key has been held for more than 5 frames.
                if (holdFrames > 5 && GameCanvas.isDown(keyMasks[0]) || GameCanvas.isPressed(keyMasks[0])) {
                    scrollOffset -= lineHeight;
                } else if (holdFrames > 5 && GameCanvas.isDown(keyMasks[1]) || GameCanvas.isPressed(keyMasks[1])) {
                    scrollOffset += lineHeight;
                } else if (holdFrames > 5 && GameCanvas.isDown(keyMasks[2]) || GameCanvas.isPressed(keyMasks[2])) {
                    scrollOffset -= pageStep;
                } else if (holdFrames > 5 && GameCanvas.isDown(keyMasks[3]) || GameCanvas.isPressed(keyMasks[3])) {
                    // Paging down at the end reports the text as finished instead of scrolling.
                    if (scrollOffset >= contentHeight - viewHeight) {
                        return true;
                    }

                    scrollOffset += pageStep;
                }

                // Increment the user hold keys frames counter.
                holdFrames = GameCanvas.isDown(keyMasks[0] | keyMasks[1] | keyMasks[2] | keyMasks[3]) ? holdFrames + 1 : 0;

                // Clamp offset.
                if (scrollOffset + viewHeight > contentHeight) {
                    // The upper clamp runs first, so text shorter than the view ends at offset 0.
                    scrollOffset = contentHeight - viewHeight;
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                break;

            case 1:
                if (GameCanvas.isPressed(keyMasks[3] | 0x8000000)) {
                    // Example: with contentHeight 196 and pageStep 98, the first press moves to 98
                    // and the next press returns true.
                    if (scrollOffset + pageStep < contentHeight) {
                        scrollOffset += pageStep;
                    } else {
                        return true;
                    }
                }

                break;

            case 2:
                // Moves 4 times faster while the line-down key is held.
                scrollOffset += GameCanvas.isDown(keyMasks[1]) ? scrollSpeed * 4 : scrollSpeed;

                if (scrollOffset >= contentHeight) {
                    // Once the text has fully left the top, it restarts below the view and reports
                    // one completed pass.
                    scrollOffset = -viewHeight;

                    return true;
                }

                break;
        }

        return false;
    }
}
