/*
 * Plays scripted cutscenes from binary resources. loadScript decodes a script into a static queue
 * of string-array commands, whose first element is the command type. runCommand is called
 * repeatedly and handles only the head command, in two phases. A call with waiting set applies the
 * command's effect and clears waiting; later calls poll until the effect is done, then set waiting
 * again and dequeue. The commands spawn actors into sprites slots, set their actions and
 * positions, steer or shake the camera, show talk text, change the frame delay and fade letterbox
 * bars. updateFade and drawFade drive fadeLevel on their own, and the fade command only finishes
 * once fadeLevel reaches its end.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * scriptNames, used by loadScript, is not declared in this class, so it comes from one of the
 * implemented interfaces.
 */
public final class ScriptPlayer
implements ScriptFiles, GameResources
{
  /**
   * Slots follow the names used by the create command: 0 house, 1 player, 2 enemy1, 3
   * female_stranger, 4 player_wife, 5 fireball, 6 vanish. The array is never assigned in this
   * class, so it must hold at least seven entries before a create command runs.
   */
  public Actor[] sprites;
  /**
   * True when the head command has not been started yet; false while runCommand is polling it for
   * completion.
   */
  public static boolean waiting = true;
  /**
   * Frames left in a sliding camera move, set from countSlideSteps and counted down once per
   * finishing call.
   */
  public static int slideFrames = 0;
  /**
   * Accumulator that countSlideSteps increments; callers reset it to zero before each count.
   */
  public static int moveSteps = 0;
  /**
   * Set by commands 4 and 14 from their "immediately" or "slide" mode; any other mode leaves the
   * previous value.
   */
  public static boolean immediate = false;
  public static boolean fadeActive = false;
  /**
   * Height in pixels of each letterbox bar, kept between 0 and 30 by updateFade.
   */
  public static int fadeLevel = 0;
  /**
   * Actor chosen by command 4; cleared when a command 14 finishes.
   */
  public Actor currentSprite;
  /**
   * Source and target actors chosen by command 14; both are cleared when a command 4 finishes.
   */
  public Actor pendingSprite;
  public Actor nextSprite;
  /**
   * Counter and limit for the wait command 6; the limit is ten times the script value.
   */
  public static int vanishCounter = 0;
  public static int vanishLimit = 0;
  /**
   * Shared by all instances. loadScript appends without clearing, so loading a second script
   * queues it after whatever is left.
   */
  public static Vector commands = new Vector();
  private SceneMap map;
  private GameScene level;
  public static boolean iceActive = false;
  public static boolean falchionActive = false;
  public static boolean windActive = false;
  /**
   * True only while the last talk script loaded by command 3 had index 21.
   */
  public static boolean specialStage = false;

  public ScriptPlayer(SceneMap map, GameScene level)
  {
    this.map = map;
    this.level = level;
  }

  /**
   * Each record is a type byte followed by fields whose order depends on the type. The record is
   * stored as a String array with the type as a decimal string in slot 0. Integer fields are
   * stored as decimal strings, which runCommand parses back.
   */
  public final void loadScript(int scriptIndex)
  {
    // The leading slash makes the name an absolute classpath path; the String class is used only
    // as a handle for the resource lookup.
    InputStream resource = "".getClass().getResourceAsStream("/" + scriptNames[scriptIndex]);
    DataInputStream in = new DataInputStream(resource);
    String first;
    String second;
    String third;
    int firstValue;
    int secondValue;
    String[] command;
    try
    {
      // Record count at the head of the stream; a count of zero or less adds nothing.
      int count = in.readInt();
      for (int index = 0; index < count; index++)
      {
        switch (in.readByte())
        {
        // Create record: name, direction, x, y, then one more string.
        case 0:
          first = in.readUTF();
          second = in.readUTF();
          firstValue = in.readInt();
          secondValue = in.readInt();
          third = in.readUTF();
          command = new String[6];
          command[0] = "0";
          command[1] = first;
          command[2] = second;
          command[3] = String.valueOf(firstValue);
          command[4] = String.valueOf(secondValue);
          command[5] = third;
          commands.addElement(command);
          break;
        // Camera record: x, y, then a mode string.
        case 1:
          firstValue = in.readInt();
          secondValue = in.readInt();
          first = in.readUTF();
          command = new String[4];
          command[0] = "1";
          command[1] = String.valueOf(firstValue);
          command[2] = String.valueOf(secondValue);
          command[3] = first;
          commands.addElement(command);
          break;
        case 2:
          firstValue = in.readInt();
          command = new String[2];
          command[0] = "2";
          command[1] = String.valueOf(firstValue);
          commands.addElement(command);
          break;
        case 3:
          first = in.readUTF();
          command = new String[2];
          command[0] = "3";
          command[1] = first;
          commands.addElement(command);
          break;
        case 4:
          first = in.readUTF();
          second = in.readUTF();
          command = new String[3];
          command[0] = "4";
          command[1] = first;
          command[2] = second;
          commands.addElement(command);
          break;
        case 5:
          first = in.readUTF();
          second = in.readUTF();
          firstValue = in.readInt();
          secondValue = in.readInt();
          command = new String[5];
          command[0] = "5";
          command[1] = first;
          command[2] = second;
          command[3] = String.valueOf(firstValue);
          command[4] = String.valueOf(secondValue);
          commands.addElement(command);
          break;
        case 6:
          firstValue = in.readInt();
          command = new String[2];
          command[0] = "6";
          command[1] = String.valueOf(firstValue);
          commands.addElement(command);
          break;
        case 7:
          first = in.readUTF();
          command = new String[2];
          command[0] = "7";
          command[1] = first;
          commands.addElement(command);
          break;
        case 8:
          first = in.readUTF();
          command = new String[2];
          command[0] = "8";
          command[1] = first;
          commands.addElement(command);
          break;
        case 9:
          firstValue = in.readInt();
          command = new String[2];
          command[0] = "9";
          command[1] = String.valueOf(firstValue);
          commands.addElement(command);
          break;
        case 10:
          first = in.readUTF();
          second = in.readUTF();
          third = in.readUTF();
          command = new String[4];
          command[0] = "10";
          command[1] = first;
          command[2] = second;
          command[3] = third;
          commands.addElement(command);
          break;
        case 11:
          first = in.readUTF();
          command = new String[2];
          command[0] = "11";
          command[1] = first;
          commands.addElement(command);
          break;
        // Move record: name, x, y, then a facing string.
        case 12:
          first = in.readUTF();
          firstValue = in.readInt();
          secondValue = in.readInt();
          second = in.readUTF();
          command = new String[5];
          command[0] = "12";
          command[1] = first;
          command[2] = String.valueOf(firstValue);
          command[3] = String.valueOf(secondValue);
          command[4] = second;
          commands.addElement(command);
          break;
        // Carries no fields; only its type is queued.
        case 13:
          command = new String[1];
          command[0] = "13";
          commands.addElement(command);
          break;
        case 14:
          first = in.readUTF();
          second = in.readUTF();
          third = in.readUTF();
          command = new String[4];
          command[0] = "14";
          command[1] = first;
          command[2] = second;
          command[3] = third;
          commands.addElement(command);
        }
      }
    }
    catch (Exception exception)
    {
      // Records decoded before the error stay in the queue.
      exception.printStackTrace();
    }
    finally
    {
      // The stream is closed even after an error, and any error from close is ignored.
      try
      {
        in.close();
      }
      catch (Exception exception)
      {
      }
    }
  }

  /**
   * Moves fadeLevel one step per call: up to 30 while fadeActive, down to 0 otherwise. From 0,
   * thirty calls with fadeActive set reach 30.
   */
  public static void updateFade()
  {
    if (fadeActive)
    {
      fadeLevel += 1;
      fadeLevel = fadeLevel >= 30 ? 30 : fadeLevel;
    }
    else if (fadeLevel > 0)
    {
      fadeLevel -= 1;
      fadeLevel = fadeLevel >= 0 ? fadeLevel : 0;
    }
  }

  /**
   * Draws two black bars fadeLevel pixels tall, one at the top and one at the bottom of the screen
   * area; at level 0 both have zero height.
   */
  public static void drawFade(Graphics graphics)
  {
    DrawUtil.fillRect(graphics, GameScene.screenX, GameScene.screenY, GameScene.screenWidth, fadeLevel, 0xff000000);
    DrawUtil.fillRect(graphics, GameScene.screenX, GameScene.screenY + GameScene.screenHeight - fadeLevel, GameScene.screenWidth, fadeLevel, 0xff000000);
  }

  // Counts the steps of a slide in which each step covers a quarter of the remaining distance.
  private void countSlideSteps(int distance)
  {
    // Example: distance 10 leaves 8, 6, 5, 4 and finally 3, whose quarter is 0. That gives 5
    // steps. A distance of 0 still counts 1 step.
    moveSteps += 1;
    int remaining;
    if ((remaining = distance - distance * 25 / 100) * 25 / 100 == 0)
      return;
    countSlideSteps(remaining);
  }

  /**
   * Builds the actor for a slot with its own type id and places it both in sprites and in an
   * entityManager group. Slots 1 to 4 also get state arrays, a facing and attachment to the level.
   * An unknown slot creates nothing.
   */
  private void createActor(int slot, int x, int y, byte facing, byte layer)
  {
    Actor actor = null;
    switch(slot) {
    case 0:
      actor = Actor.create(37, x, y, layer);
      actor.typeId = 37;
      this.sprites[slot] = actor;
      this.level.entityManager.add(0, actor);
      break;
    case 1:
      actor = Actor.create(1, x, y, layer);
      actor.typeId = 1;

      // The state arrays are allocated fresh for each spawn, so any earlier state on a reused slot
      // is not carried over.
      actor.stateFlags = new byte[2];
      actor.stateValues = new short[3];
      this.sprites[slot] = actor;
      // The player slot also becomes the level's player, replacing any previous one.
      this.level.player = actor;
      // A facing of 1 calls turn(1); facing 0 keeps the facing Actor.create gave.
      if (facing == 1)
        actor.turn(1);
      this.level.attachActor(actor, 0, actor.posX, actor.posY, actor.facing, (byte)1);
      this.level.entityManager.add(3, actor);
      break;
    case 2:
      actor = Actor.create(12, x, y, layer);
      actor.typeId = 12;

      actor.stateFlags = new byte[3];
      actor.stateValues = new short[3];
      this.sprites[slot] = actor;
      if (facing == 1)
        actor.turn(1);
      this.level.attachActor(actor, 0, actor.posX, actor.posY, actor.facing, (byte)1);
      this.level.entityManager.add(5, actor);
      break;
    case 3:
      actor = Actor.create(38, x, y, layer);
      actor.typeId = 38;

      actor.stateFlags = new byte[3];
      actor.stateValues = new short[3];
      this.sprites[slot] = actor;
      if (facing == 1)
        actor.turn(1);
      this.level.attachActor(actor, 0, actor.posX, actor.posY, actor.facing, (byte)1);
      this.level.entityManager.add(11, actor);
      break;
    case 4:
      actor = Actor.create(39, x, y, layer);
      actor.typeId = 39;

      actor.stateFlags = new byte[3];
      actor.stateValues = new short[3];
      this.sprites[slot] = actor;
      if (facing == 1)
        actor.turn(1);
      this.level.attachActor(actor, 0, actor.posX, actor.posY, actor.facing, (byte)1);
      this.level.entityManager.add(11, actor);
      break;
    case 5:
      actor = Actor.create(40, x, y, layer);
      actor.typeId = 40;
      this.sprites[slot] = actor;
      this.level.entityManager.add(9, actor);
      // Slot 5 also sets variant to 5; slot 6 is only created and registered.
      this.sprites[5].variant = 5;
      break;
    case 6:
      actor = Actor.create(41, x, y, layer);
      actor.typeId = 41;
      this.sprites[slot] = actor;
      this.level.entityManager.add(9, actor);
    }
  }

  /**
   * Runs one step of the head command. A command therefore takes at least two calls: one to start
   * it and one to finish it. Slides, shakes, waits and fades take as many finishing calls as their
   * effect lasts.
   */
  public final void runCommand()
  {
    // The head is read before any emptiness check, so commands must not be empty when this is
    // called.
    String[] command = (String[])commands.elementAt(0);
    int type = Integer.parseInt(command[0]);
    // Start phase: applies the head command's effect once and clears waiting, so the next call
    // goes to the finish branch.
    if ((!commands.isEmpty()) && (waiting))
    {
      waiting = false;
      switch (type)
      {
      case 0:
        String name = command[1];
        String direction = command[2];
        int x = Integer.parseInt(command[3]);
        int y = Integer.parseInt(command[4]);
        // Names select fixed slots; each create command uses layer 2, and any direction other than
        // "EAST" gives facing 1. An unknown name spawns nothing.
        if (name.equals("player"))
          createActor(1, x, y, direction.equals("EAST") ? (byte)0 : (byte)1, (byte)2);
        if (name.equals("female_stranger"))
          createActor(3, x, y, direction.equals("EAST") ? (byte)0 : (byte)1, (byte)2);
        if (name.equals("player_wife"))
          createActor(4, x, y, direction.equals("EAST") ? (byte)0 : (byte)1, (byte)2);
        if (name.equals("fireball"))
          createActor(5, x, y, direction.equals("EAST") ? (byte)0 : (byte)1, (byte)2);
        if (name.equals("house"))
          createActor(0, x, y, direction.equals("EAST") ? (byte)0 : (byte)1, (byte)2);
        if (name.equals("vanish"))
          createActor(6, x, y, direction.equals("EAST") ? (byte)0 : (byte)1, (byte)2);
        if (name.equals("enemy1"))
          createActor(2, x, y, direction.equals("EAST") ? (byte)0 : (byte)1, (byte)2);
        break;
      case 1:
        // "immediately" places the camera at once. "slide" only computes how many frames the
        // finish phase will spend following the target. Any other mode does neither.
        if (command[3].equals("immediately"))
          this.map.setCamera(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
        else if (command[3].equals("slide"))
        {
          int targetX = Integer.parseInt(command[1]);
          int targetY = Integer.parseInt(command[2]);
          // The distance is measured from the camera's centre, i.e. its corner plus half the
          // canvas size.
          int centerX = SceneMap.cameraX + (GameCanvas.canvasWidth >> 1);
          int centerY = SceneMap.cameraY + (GameCanvas.canvasHeight >> 1);
          moveSteps = 0;
          countSlideSteps(Math.abs(targetX - centerX));
          int stepsX = moveSteps;
          moveSteps = 0;
          countSlideSteps(Math.abs(targetY - centerY));
          // The longer axis decides the frame count. For example, distances of 10 and 4 give 5 and
          // 2 steps, so the slide lasts 5 frames.
          slideFrames = Math.max(stepsX, moveSteps);
        }
        break;
      case 2:
        GameCanvas.frameDelay = Integer.parseInt(command[1]);
        break;
      case 3:
        // The flag is recomputed on every talk command, so loading any other index clears it.
        specialStage = Integer.parseInt(command[1]) == 21;
        this.level.loadTalkScript(Integer.parseInt(command[1]));
        break;
      case 4:
        // An unknown name leaves currentSprite null, because it is cleared first.
        if (command[2].equals("immediately")) immediate = true;
        else if (command[2].equals("slide")) immediate = false;
        String focusName = command[1];
        this.currentSprite = null;
        if (focusName.equals("house"))
          this.currentSprite = this.sprites[0];
        else if (focusName.equals("female_stranger"))
          this.currentSprite = this.sprites[3];
        else if (focusName.equals("player_wife"))
          this.currentSprite = this.sprites[4];
        else if (focusName.equals("player"))
          this.currentSprite = this.sprites[1];
        else if (focusName.equals("enemy1")) {
          this.currentSprite = this.sprites[2];
        }
        break;
      case 5:
        this.map.startShake(command[1].equals("ON"), command[2].equals("ON"), (byte)Integer.parseInt(command[3]), (byte)Integer.parseInt(command[4]));
        break;
      case 6:
        // The script gives the wait in tens of calls; for example, 3 becomes a limit of 30.
        vanishLimit = Integer.parseInt(command[1]) * 10;
        break;
      case 7:
        String fadeMode = command[1];
        if (fadeMode.equals("ON")) fadeActive = true;
        else if (fadeMode.equals("OFF")) fadeActive = false;
        break;
      case 8:
        String size = command[1];
        // Only "small" and "big" change the size; other values leave it as it was.
        if (size.equals("small")) this.level.setTalkSize((byte)6, (byte)6);
        else if (size.equals("big")) this.level.setTalkSize((byte)8, (byte)8);
        break;
      case 9:
        int value = Integer.parseInt(command[1]);
        this.map.flashTicks = value;
        break;
      case 10:
        String actorName = command[1];
        String action = command[2];
        String actionFacing = command[3];
        // The facing is applied before the action, and it is applied even when the action name
        // matches none of the branches. The falchion, ice and wind actions share state 15 and
        // differ only in the static flag they set. This class never clears those flags.
        if (actorName.equals("player"))
        {
          setFacing(this.sprites[1], actionFacing);
          if (action.equals("stand")) this.level.setupActor(this.sprites[1], 0, 0, 0);
          if (action.equals("run")) this.level.setupActor(this.sprites[1], 2, 0, 0);
          if (action.equals("falchion"))
          {
            falchionActive = true;
            this.level.setupActor(this.sprites[1], 15, 0, 0);
          }
          if (action.equals("ice"))
          {
            iceActive = true;
            this.level.setupActor(this.sprites[1], 15, 0, 0);
          }
          if (action.equals("wind"))
          {
            windActive = true;
            this.level.setupActor(this.sprites[1], 15, 0, 0);
          }
        }
        else if (actorName.equals("female_stranger"))
        {
          setFacing(this.sprites[3], actionFacing);
          if (action.equals("stand")) this.level.setupActor(this.sprites[3], 0, 0, 0);
          else if (action.equals("attack")) this.level.setupActor(this.sprites[3], 1, 0, 0);
        }
        else if (actorName.equals("player_wife"))
        {
          setFacing(this.sprites[4], actionFacing);
          if (action.equals("stand")) this.level.setupActor(this.sprites[4], 0, 0, 0);
          else if (action.equals("hit")) this.level.setupActor(this.sprites[4], 1, 0, 0);
        }
        else if ((!actorName.equals("fireball")) && (!actorName.equals("house")) && (!actorName.equals("vanish")))
        {
          break;
        }
        break;
      case 11:
        // Commas in the stored text split it into separate talk lines.
        String[] lines = DrawUtil.split(command[1], ',');
        this.level.setTalkLines(lines);
        break;
      case 12:
        String moveName = command[1];
        int moveX = Integer.parseInt(command[2]);
        int moveY = Integer.parseInt(command[3]);
        String moveFacing = command[4];
        // A player move is ignored. Only female_stranger and player_wife are turned and sent with
        // moveTo, and the command finishes on the next call without waiting for the move to end.
        if (!moveName.equals("player"))
          if (moveName.equals("female_stranger"))
          {
            setFacing(this.sprites[3], moveFacing);
            this.sprites[3].moveTo(moveX, moveY);
          }
          else if (moveName.equals("player_wife"))
          {
            setFacing(this.sprites[4], moveFacing);
            this.sprites[4].moveTo(moveX, moveY);
          }
          else if ((!moveName.equals("fireball")) && (!moveName.equals("house")) && (!moveName.equals("vanish")))
          {
            break;
          }
        break;
      case 13:
        // Resets the frame delay to 66, the counterpart of command 2.
        GameCanvas.frameDelay = 66;
        break;
      case 14:
        // Picks a source and a target actor by the same names as command 4; an unknown name leaves
        // that side null.
        if (command[3].equals("immediately")) immediate = true;
        else if (command[3].equals("slide")) immediate = false;
        String sourceName = command[1];
        this.pendingSprite = null;
        if (sourceName.equals("house"))
          this.pendingSprite = this.sprites[0];
        else if (sourceName.equals("female_stranger"))
          this.pendingSprite = this.sprites[3];
        else if (sourceName.equals("player_wife"))
          this.pendingSprite = this.sprites[4];
        else if (sourceName.equals("player"))
          this.pendingSprite = this.sprites[1];
        else if (sourceName.equals("enemy1")) {
          this.pendingSprite = this.sprites[2];
        }
        String targetName = command[2];
        this.nextSprite = null;
        if (targetName.equals("house"))
          this.nextSprite = this.sprites[0];
        else if (targetName.equals("female_stranger"))
          this.nextSprite = this.sprites[3];
        else if (targetName.equals("player_wife"))
          this.nextSprite = this.sprites[4];
        else if (targetName.equals("player"))
          this.nextSprite = this.sprites[1];
        else if (targetName.equals("enemy1"))
          this.nextSprite = this.sprites[2];
        break;
      default:
        break;
      }

    }
    else if (!waiting)
    {
      // Finish phase: decides whether the started command is done. When it is, waiting is set and
      // the command is dequeued, so the next call starts the following one.
      switch (type)
      {
      case 0:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 1:
        if (command[3].equals("immediately"))
        {
          // The immediate camera move follows with 100, 100 and finishes in this same call.
          this.map.follow(Integer.parseInt(command[1]), Integer.parseInt(command[2]), 100, 100);
          slideFrames = 0;
          waiting = true;
          commands.removeElementAt(0);
        }
        else if (command[3].equals("slide"))
          if (slideFrames > 0) {
            slideFrames -= 1;
            this.map.follow(Integer.parseInt(command[1]), Integer.parseInt(command[2]), 25, 25);
          } else {
            slideFrames = 0;
            waiting = true;
            commands.removeElementAt(0);
          }
        break;
      case 2:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 3:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 4:
        // Ending a command 4 also drops the pair chosen by command 14, while currentSprite stays
        // set.
        slideFrames = 0;
        waiting = true;
        commands.removeElementAt(0);
        this.pendingSprite = null;
        this.nextSprite = null;
        break;
      case 5:
        // Finishes once the shake has ended.
        if (!this.map.shaking) {
          waiting = true;
          commands.removeElementAt(0);
        }
        break;
      case 6:
        // The counter must exceed the limit, so a limit of 30 finishes on the 31st finishing call.
        // A limit of 0 finishes on the first finishing call. Both values are reset for the next
        // wait.
        vanishCounter += 1;
        if (vanishCounter > vanishLimit) {
          vanishCounter = 0;
          vanishLimit = 0;
          waiting = true;
          commands.removeElementAt(0);
        }
        break;
      case 7:
        String fadeState = command[1];
        // The fade waits until updateFade has moved fadeLevel to 30 for ON or to 0 for OFF. A mode
        // that is neither value never finishes.
        if (fadeState.equals("ON"))
        {
          if (fadeLevel == 30)
          {
            fadeActive = true;
            waiting = true;
            commands.removeElementAt(0);
          }
        }
        else if ((fadeState.equals("OFF")) && (fadeLevel == 0)) {
          fadeActive = false;
          waiting = true;
          commands.removeElementAt(0);
        }
        break;
      case 8:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 9:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 10:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 11:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 12:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 13:
        waiting = true;
        commands.removeElementAt(0);
        break;
      case 14:
        // Ending a command 14 clears currentSprite but keeps pendingSprite and nextSprite.
        slideFrames = 0;
        waiting = true;
        commands.removeElementAt(0);
        this.currentSprite = null;
      }

    }
  }

  private void setFacing(Actor sprite, String direction)
  {
    // "EAST" wants facing 0 and any other string wants 1. turn(1) is called only when the current
    // facing differs.
    int wanted = direction.equals("EAST") ? 0 : 1;
    if (sprite.facing != wanted)
      sprite.turn(1);
  }
}
