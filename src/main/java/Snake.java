/*
 * Drives a squad of Snake segments that share one cursor and a single block of static state. Each
 * segment sits in a doubly linked list that starts at head: addToList appends to it, and
 * removeFromList or death unlinks from it. Only the head's tick calls handleInput. That call moves
 * the cursor, switches the shared state between 0, 1 and 2, and queues attacks or orders. An order
 * goes through launch, which sets a shared rally point and puts every segment in mode 1. From
 * there each segment's tick walks it through mode 1 (approach), mode 2 (go to the slot
 * arrangeSegments gave it) and mode 3 (settled, with the head finishing the order).
 */
import javax.microedition.lcdui.Graphics;

public class Snake extends Actor {
  /**
   * When true, the next addToList makes that segment the head and clears all shared static state;
   * addToList then sets it back to false.
   */
  static boolean needsReset;

  static Actor cursor;
  static Actor target;
  static Actor marker;
  /**
   * Shared control state used by handleInput's switch: 0 and 1 are normal modes, and 2 limits the
   * cursor to the head's reach and adds 200 to head.power until it is left.
   */
  static byte state;
  static boolean actionPending;
  static boolean holding;
  static boolean active;

  static byte dx;
  static byte dy;
  /**
   * Set to 5 after each pending action and cleared by cursor movement. It is static, so every
   * segment's tick decrements it. launch refuses orders while it is positive.
   */
  static byte cooldown;
  static byte actionType;
  static Snake head;
  static Actor grabTarget;
  /**
   * One slot per segment index holding its ownerIndex, -1 when empty; bit 2048 is set when that
   * segment dies.
   */
  static short[] segmentFlags = new short[4];
  /**
   * Grenade stocks shared by the squad. Each added segment brings 2 frag and 1 flash, or 4 and 2
   * in extendedMode.
   */
  static byte fragCount;
  static byte flashCount;
  static byte segmentCount;
  static byte nextIndex;

  /**
   * Slot assigned by arrangeSegments: x, y and the two zone values that mode 2 passes to findPath.
   */
  short[] segmentPos = new short[4];
  /**
   * Starts at 200, the same maximum that is packed into the bottom bar next to the current value.
   */
  short health = 200;
  short power;
  Snake next;
  Snake prev;
  byte index;
  Actor overlay;

  static boolean skipInput = false;
  public static short attackFrames;
  private static short wobbleX;
  private static short wobbleY;
  public static short attackTimer;

  /**
   * Marks the segment as not yet indexed and creates its overlay from the shared template at the
   * same position. paint draws the overlay only while the segment is alive.
   */
  public void update() {
    index = -1;
    super.update();
    overlay = Game.overlayTemplate.cloneAt(posX, posY, 0, Game.overlayTemplate.animId);
    overlay.timer = 0;
    overlay.setPose(overlay.timer, dirIndex);
  }

  public void addToList() {
    Snake node;
    // Clears the low three bits of animId to get the base pose, e.g. 13 & -8 gives 8.
    timer = (byte)(animId & -8);
    dirIndex = Game.directionTo(cursor.posX - posX, cursor.posY - posY);
    setPose(timer, dirIndex);
    if (needsReset) {
      // first segment: becomes the head and resets the shared state
      needsReset = false;
      head = this;
      grabTarget = null;
      next = null;
      prev = null;
      segmentFlags[0] = segmentFlags[1] = segmentFlags[2] = segmentFlags[3] = -1;
      cursor.timer = 6;
      cursor.setAnimation(cursor.timer);
      cursor.posX = head.posX;
      cursor.posY = head.posY;
      cursor.addToList();
      dx = 0;
      dy = 0;
      state = 0;
      active = true;
      target = null;
      marker = null;
      actionPending = false;
      holding = false;
      fragCount = 0;
      flashCount = 0;
      segmentCount = 0;
      nextIndex = 0;
      MainCanvas.drawBottomBar(0, 0, 0);
    } else {
      // Walks to the tail so segments stay in join order, and prev always points to the segment
      // ahead.
      for (node = head; node.next != null; node = node.next) { }
      node.next = this;
      prev = node;
      next = null;
    }
    // Indexes come from nextIndex, which only grows until the next reset, so a dead segment's
    // index and flag slot are not handed out again.
    index = nextIndex;
    segmentFlags[index] = ownerIndex;
    nextIndex++;
    segmentCount++;
    if (Game.extendedMode) {
      fragCount += 4;
      flashCount += 2;
    } else {
      fragCount += 2;
      flashCount++;
    }
    // The cap is checked after each addition, so five extended-mode additions stop at 9, not 20.
    // The flash count has no cap.
    if (fragCount > 9) {
      fragCount = 9;
    }
    power = Game.commonActors[0].attrs[2];
    MainCanvas.drawBottomBar(2, 2, fragCount);
    MainCanvas.drawBottomBar(2, 3, flashCount);
    // current health in the high half, maximum in the low half
    MainCanvas.drawBottomBar(3, index, (health << 16) + 200);
  }

  /**
   * Unlinks this segment and passes head on to the next one. A lone head returns before any
   * unlinking, so the list never becomes empty. Neighbours are rejoined, but this node's own next
   * and prev are left as they were.
   */
  public void removeFromList() {
    super.addToList();
    if (this == head) {
      if (head.next == null) return;
      head = head.next;
    }
    if (next != null) {
      next.prev = prev;
    }
    if (prev != null) {
      prev.next = next;
    }
  }

  /**
   * Works out the hit strength from the shared actionType: 0 only shows a message, and 4 is
   * allowed only for the head and hits with 612. Type 1 hits only when frameCounter & 3 is 0, one
   * frame in four, and type 2 misses on exactly those frames. Type 3 always hits with 356. The
   * timer 16 check skips a segment that is already in its attack pose.
   */
  private void attackTarget(Actor other) {
    if (other == null || timer == 16) return;
    short power = this.power;
    int i = 16;
    int phase = MainCanvas.frameCounter & 3;
    if (actionType == 0) {
      MainCanvas.showMessage((short)0, (byte)1, 0);
      return;
    }
    if (actionType == 4) {
      if (this != head) return;
      power = 612;
      auxState = 32;
      MainCanvas.showMessage((short)3, (byte)1, 0);
    } else {
      auxState = 16;
      MainCanvas.playMidi(5, 1, true);
    }
    if (actionType == 1 && phase != 0) {
      power = 0;
    } else if (actionType == 2 && phase == 0) {
      power = 0;
    } else if (actionType == 3) {
      power = 356;
      MainCanvas.showMessage((short)4, (byte)1, 0);
    }
    if (power > 0 && other != null) {
      Game.spawnEffect(other.posX, other.posY - 16, 0);
    }
    other.takeHit(this, power);
  }

  /**
   * Damage is ignored once dead or while flag 0 is set; in that case the overlay is just snapped
   * back onto the segment.
   */
  public void takeHit(Actor source, int damage) {
    if (health <= 0 || Game.isFlagSet(0)) {
      overlay.posX = posX;
      overlay.posY = posY;
      return;
    }
    health -= damage;
    if (health <= 0) {
      // Death marks the flag slot, requests the -80 death pose that tick plays out, drops the live
      // count and unlinks the segment. The message is shown only if other segments are still
      // alive.
      segmentFlags[index] |= 2048;
      health = 0;
      auxState = -80;
      segmentCount--;
      removeFromList();
      if (segmentCount > 0) {
        MainCanvas.showMessage((short)2, (byte)1, 0);
      }
      // The bar value packs current health above maximum, e.g. health 150 gives 150*65536+200 =
      // 9830600.
      MainCanvas.drawBottomBar(3, index, (health << 16) + 200);
    } else {
      auxState = 40;
      Game.spawnEffect(posX, posY - 16, 0);
      MainCanvas.drawBottomBar(1, index, (health << 16) + 200);
    }
    Game.setFlag(1, 3);
  }

  public boolean isReady() {
    return this.health > 0;
  }

  /**
   * Runs once per frame from the head's tick. Each held direction key moves the cursor 5 pixels
   * plus a speed that grows by 2 per frame up to 10. Holding left gives -7 on the first frame and
   * -15 from the fifth frame on.
   */
  public static void handleInput() {
    cursor.stepAnimation();
    if (marker != null) {
      marker.stepAnimation();
      // The marker expires when its counter climbs to -1. A timer of -60 keeps it for 59 frames,
      // -1 removes it on the next frame, and the holding branch resets it to -3 every frame so it
      // stays up.
      if (++marker.timer >= -1) {
        marker = null;
      }
    }
    int moveX = 0;
    int moveY = 0;
    if (MainCanvas.consumeKey(260, false)) {
      moveX = -5;
      if (dx > -10) {
        dx -= 2;
      }
    }
    if (MainCanvas.consumeKey(1032, false)) {
      moveX = 5;
      if (dx < 10) {
        dx += 2;
      }
    }
    if (MainCanvas.consumeKey(65, false)) {
      moveY = -5;
      if (dy > -10) {
        dy -= 2;
      }
    }
    if (MainCanvas.consumeKey(4098, false)) {
      moveY = 5;
      if (dy < 10) {
        dy += 2;
      }
    }
    // When skipInput is set, the speed is neither applied nor cleared for one frame, so any held
    // key moves the cursor by exactly 5.
    if (!skipInput) {
      if (moveX == 0) {
        dx = 0;
      } else {
        moveX += dx;
      }
      if (moveY == 0) {
        dy = 0;
      } else {
        moveY += dy;
      }
    } else {
      skipInput = false;
    }
    if (moveX == 0 && moveY == 0) {
      // without input the cursor drifts back and forth while in state 2
      if (state == 2) {
        // wobbleX and wobbleY each count up from -8 and step -1 while at or below 0, then +1 until
        // they pass 8. Entering state 2 starts X at 0 and Y at -4, so the two axes are out of
        // phase.
        if (++wobbleX <= 0) {
          moveX = -1;
        } else {
          moveX = 1;
          if (wobbleX > 8) {
            wobbleX = -8;
          }
        }
        if (++wobbleY <= 0) {
          moveY = -1;
        } else {
          moveY = 1;
          if (wobbleY > 8) {
            wobbleY = -8;
          }
        }
      }
    } else {
      cooldown = 0;
    }
    int newX = moveX + cursor.posX;
    int newY = moveY + cursor.posY;
    // A move that leaves viewRect is dropped. If the cursor is already outside, it is clamped into
    // the 176 by 198 window at the scroll offset.
    if (!Game.inRect(Game.viewRect, newX, newY)) {
      if (!Game.inRect(Game.viewRect, cursor.posX, cursor.posY)) {
		if (cursor.posX < Game.scrollX) {
		  cursor.posX = Game.scrollX;
		} else if (cursor.posX > Game.scrollX + 176) {
		  cursor.posX = (short)(Game.scrollX + 176);
		}
		if (cursor.posY < Game.scrollY) {
		  cursor.posY = Game.scrollY;
		} else if (cursor.posY > Game.scrollY + 198) {
		  cursor.posY = (short)(Game.scrollY + 198);
		}
      }
    }
    else if (state != 2 || (head.isNear(newX, newY, 350) && !Game.lineBlocked(head.posX, head.posY, newX, newY, 6, 55, pairBuffer))) {
      // In state 2 the move is taken only if the new point is within 350 of the head and the line
      // from the head to it is not blocked.
      cursor.posX = (short)newX;
      cursor.posY = (short)newY;
    }
    int targetFlag = (target != null && target.kind == 1) ? 1 : 0;
    actionPending = false;
    // extendedMode never stays in state 0.
    if (Game.extendedMode && state == 0) {
      state = 1;
    }
    switch (state) {
      case 0:
        setActionFrom(target, false, (byte)6);
        if (MainCanvas.consumeKey(16, true)) {
          cursor.timer = 9;
          state = 1;
        } else if (MainCanvas.consumeKey(16384, true)) {
          cursor.timer = 11;
          state = 2;
          Game.setFlag(1, 6);
          wobbleX = 0;
          wobbleY = -4;
          head.power += 200;
        } else if (MainCanvas.consumeKey(262656, false)) {
          if (targetFlag != 0) {
            actionPending = true;
          } else {
            MainCanvas.consumeKey(262656, true);
            tryInteract();
          }
        }
        break;
      case 1:
        // State 1 always uses action type 4, so only the head actually strikes, with power 612.
        actionType = 4;
        setActionFrom(target, false, (byte)9);
        if (!Game.extendedMode && MainCanvas.consumeKey(16, true)) {
          state = 0;
          // Leaving state 1 while holding drops the hold and moves the rally point onto the held
          // actor.
          if (holding) {
            holding = false;
            rallyX = grabTarget.posX;
            rallyY = grabTarget.posY;
          }
        } else if (Game.extendedMode && MainCanvas.consumeKey(16384, true)) {
          cursor.timer = 11;
          state = 2;
          Game.setFlag(1, 6);
          wobbleX = 0;
          wobbleY = -4;
          head.power += 200;
        } else if (targetFlag != 0) {
          cursor.timer = 12;
          // A type-1 launch walks the squad to the target's position. grabTarget and holding are
          // set only if launch accepts the order.
          if (MainCanvas.consumeKey(262656, true) && launch(1, target, target.posX, target.posY)) {
            grabTarget = target;
            holding = true;
          }
        } else if (MainCanvas.consumeKey(262656, true)) {
          tryInteract();
        }
        if (holding) {
          // The hold ends as soon as the held actor is gone, no longer ready or no longer of kind
          // 1.
          if (grabTarget == null || !grabTarget.isReady() || grabTarget.kind != 1) {
            holding = false;
          } else {
            marker.posX = grabTarget.posX;
            marker.posY = grabTarget.posY;
            marker.timer = -3;
          }
        }
        break;
      case 2:
        cursor.timer = 11;
        // Leaving state 2 snaps the cursor and camera back to the head and removes the 200 power
        // added on entry.
        if (MainCanvas.consumeKey(16384, true)) {
          cursor.posX = head.posX;
          cursor.posY = head.posY;
          Game.focusCamera(cursor.posX, cursor.posY, 1, 2);
          Game.refreshView();
          MainCanvas.needsRedraw = true;
          Game.setFlag(0, 6);
          head.power -= 200;
          if (Game.extendedMode) {
            state = 1;
            cursor.timer = 9;
          } else {
            cursor.timer = 6;
            state = 0;
          }
        } else if (targetFlag != 0) {
          setActionFrom(target, false, (byte)11);
          if (MainCanvas.consumeKey(262656, false)) {
            actionPending = true;
          }
        }
        break;
    }
    if (cursor.timer != cursor.animId) {
      cursor.setAnimation(cursor.timer);
    }
    if (state == 2) {
      Game.focusCamera(cursor.posX, cursor.posY, 1, 2);
    } else if (Game.followCamera) {
      // With no stage shown, the camera centres on the midpoint between head and cursor. When the
      // head is 64 or more above that midpoint, the vertical focus is kept 64 below the head
      // instead. For example, head Y 100 and cursor Y 300 give midpoint 200, and the focus Y
      // becomes 164.
      if (head.posY > (head.posY + cursor.posY >> 1) - 99 + 35) {
        Game.focusCamera(head.posX + cursor.posX >> 1, head.posY + cursor.posY >> 1, 3, 2);
      } else {
        Game.focusCamera(head.posX + cursor.posX >> 1, head.posY - 35 + 99, 3, 2);
      }
    }
  }

  /**
   * Kind-7 targets go through the cooldown, the flag-16 check and the grenade menu. Any other
   * target, including null, gets an order right away with the code from orderFor.
   */
  public static void tryInteract() {
    if (target != null && target.kind == 7) {
	  System.out.println("Run to there");
	  System.out.println("ActionID = " + target.animId);
	  short[] ss = target.getBounds();
	  for (int i = 0; i < 4; i++) {
	    System.out.println("x" + i + " = " + ss[i]);
      }
      if (cooldown > 0) {
        MainCanvas.consumeKey(262656, true);
      } else if ((target.flags & 16) == 0) {
        MainCanvas.showMessage((short)24, (byte)1, 0);
      } else {
        if ((fragCount == 0) && (flashCount == 0)) {
          launch(orderFor(target), target, cursor.posX, cursor.posY);
          return;
        }
	    Game.openMenu((byte)1, -1);
	    Game.setFlag(1, 12);
	    int i = fragCount + flashCount;
	    Actor menu = Game.doorMenu;
	    // The sum equals fragCount only when flashCount is 0, and equals flashCount only when
	    // fragCount is 0; both being 0 was already handled above. So anim 9 means frag only, 5
	    // means flash only, and 0 means both.
	    if (i == fragCount) {
		  menu.timer = 9;
		} else if (i == flashCount) {
		  menu.timer = 5;
		} else {
		  menu.timer = 0;
		}
        menu.setAnimation(Game.doorMenu.timer);
      }
    } else {
      launch(orderFor(target), target, cursor.posX, cursor.posY);
    }
  }

  /**
   * Picks the cursor animation from the target's kind, or from actionType for kind 1. When force
   * is set, it also shows the marker with the animation in i. A null target with force uses
   * animation 7, and with i still -1 an existing marker expires on the next frame.
   */
  public static void setActionFrom(Actor other, boolean force, byte anim) {
    int i = -1;
    if (other == null) {
      if (force) {
        i = 7;
      } else {
        cursor.timer = anim;
      }
    } else if (other.kind == 1) {
	  switch (actionType) {
	    case 1: cursor.timer = 10; break;
		case 2: cursor.timer = 2; break;
		case 3: cursor.timer = 3; break;
		case 4: cursor.timer = 9; i = 12; break;
		default: cursor.timer = 13; break;
      }
    } else {
      switch (other.kind) {
        case 7:
          cursor.timer = 0;
          i = 1;
          break;
        case 3:
          cursor.timer = 8;
          break;
        case 5:
          cursor.timer = 4;
          i = 5;
          break;
        case 24:
          cursor.timer = 15;
          break;
        case 22:
          cursor.timer = 14;
          break;
      }
    }
    if (force) {
      if (i >= 0) {
        if (marker != null) {
          marker.posX = cursor.posX;
          marker.posY = cursor.posY;
          marker.setAnimation((byte)i);
        } else {
          marker = cursor.cloneAt(cursor.posX, cursor.posY, 520, (byte)i);
        }
        marker.timer = -60;
      } else if (marker != null) {
        marker.timer = -1;
      }
    }
  }

  /**
   * Zone pair of the current rally point, passed to findPath together with rallyX and rallyY.
   */
  private static byte[] rallyZones = new byte[2];

  /**
   * Moves the rally point 12 steps behind the head and gives each follower a slot 12 steps from
   * it. Slot i is rotated from direction by i*(6-count), with count being the live segment total.
   * With 4 segments that gives offsets 2, 4 and 6; with 3 it gives 3 and 5, because of the -1 fix.
   * A slot that cannot be reached falls back to the rally point. Followers get mode 2, and the
   * caller settles into mode 3.
   */
  public void arrangeSegments() {
    Snake node = head.next;
    byte count = segmentCount;
    int i = 1;
    // rally point one step behind the head
    rallyX = head.posX - dirStepX[head.dirIndex] * 12;
    rallyY = head.posY - dirStepY[head.dirIndex] * 12;
    rallyZones[0] = head.zoneA;
    rallyZones[1] = -1;
    while (node != null) {
      byte dir = wrapDir(direction, i * (6 - count));
      if (count == 3 && i == 2) dir = wrapDir(dir, -1);
      int slotX = rallyX + dirStepX[dir] * 12;
      int slotY = rallyY + dirStepY[dir] * 12;
      if (Game.findPath(this, slotX, slotY, rallyZones[0], rallyZones[1], false) < 0) {
        slotX = rallyX;
        slotY = rallyY;
      }
      node.segmentPos[0] = (short)slotX;
      node.segmentPos[1] = (short)slotY;
      node.segmentPos[2] = head.zoneA;
      node.segmentPos[3] = -1;
      node.mode = 2;
      node = node.next;
      i++;
    }
    mode = 3;
    if (marker != null) {
      marker.timer = -1;
    }
  }

  public void throwGrenade(byte type, boolean force) {
    byte result = -1;
    // Refused in state 2, and also when force is set and the line to the cursor is blocked.
    if (force && (Game.lineBlocked(posX, posY, cursor.posX, cursor.posY, 6, 55, pairBuffer)) || state == 2) {
      MainCanvas.showMessage((short)0, (byte)1, 0);
      return;
    }
    // The stock is not reduced while flag 2 is set. result is the stock left, so throwing the last
    // frag gives 0 and still fires. An empty stock leaves result at -1, and nothing is thrown.
    if (type == 2 && fragCount > 0) {
      if (!Game.isFlagSet(2)) {
        fragCount--;
      }
      result = fragCount;
    } else if (type == 3 && flashCount > 0) {
      if (!Game.isFlagSet(2)) {
        flashCount--;
      }
      result = flashCount;
    }
    if (result >= 0) {
      MainCanvas.drawBottomBar(2, type, result);
      super.fireAt(dirIndex, cursor.posX, cursor.posY, kind, type, false);
      auxState = 24;
    }
  }

  private static int rallyX;
  private static int rallyY;
  /**
   * Facing used for the follower slots and for the mode-3 grenade aim point.
   */
  private static byte direction;
  byte mode;
  /**
   * Order bits copied from launch's type. For example, 67 from orderFor sets bit 64 but neither 8
   * nor 4. Bit 64 starts the head's countdown in mode 3 and is cleared again once read.
   */
  int commandFlags;

  /**
   * Runs once per frame for each segment, and only the head reads input. A new auxState switches
   * the pose and ends that tick; the next tick finds the pose in place, clears auxState and goes
   * on.
   */
  public void tick() {
    int i = this == head ? 1 : 0;
    if (i != 0 && active) {
      handleInput();
      Game.trackActor(this, 0);
    }
    if (auxState != -1) {
      if (timer != auxState) {
        timer = auxState;
        setPose(timer, dirIndex);
        if (timer == 40) {
          overlay.timer = 24;
          overlay.dirIndex = dirIndex;
          overlay.setPose(overlay.timer, overlay.dirIndex);
        } else if (timer == 16) {
          overlay.timer = 0;
          overlay.dirIndex = dirIndex;
          overlay.setPose(overlay.timer, overlay.dirIndex);
        } else {
          overlay.stepAnimation();
        }
        return;
      }
      auxState = -1;
    }
    stepAnimation();
    overlay.stepAnimation();
    // Poses of 16 and above, and -80 and below, play to the end before anything else runs. Death
    // calls separate each frame, then switches to pose -76, sets flag 64 and leaves the base list.
    if (timer >= 16 || timer <= -80) {
      if (!this.animDone) {
        if (timer == -80) separate();
        return;
      }
      if (timer == -80) {
        timer = -76;
        setPose(timer, dirIndex);
        flags |= 64;
        super.removeFromList();
        return;
      }
    }
    if (actionPending) {
      // actionPending is shared, so every segment attacks in the same frame, except that in state
      // 2 only the head does.
      if (state != 2 || i != 0) {
        attackTarget(target);
      }
      cooldown = 5;
    } else if (cooldown > 0) {
      cooldown--;
    }
    if (i != 0) {
      if (MainCanvas.consumeKey(8320, true)) {
        throwGrenade((byte)2, true);
      } else if (MainCanvas.consumeKey(2080, true)) {
        throwGrenade((byte)3, true);
      }
    }
    // A pose requested during this tick, for example by an attack or a throw, holds the segment
    // still until its next tick.
    if (auxState != -1) return;
    byte nextDir = -1;
    // mode 1: follow the previous segment or head for the target; mode 2: move to the assigned slot; mode 3: settled
    if (mode == 1) {
      if (prev != null) {
        // A follower closes in on the segment ahead and stays put while within 16. The head with
        // no held target instead makes for the rally point and arranges the squad once it is
        // within 6 or cannot reach it.
        if (!isNear(prev.posX, prev.posY, 16)) {
          nextDir = Game.findPath(this, prev.posX, prev.posY, prev.zoneA, prev.zoneB, true);
        }
      } else if (holding) {
        // Reaching the held actor finishes the hold: the head strikes with type 4, returns to
        // state 0 and arranges the squad.
        if (isNear(grabTarget.posX, grabTarget.posY, 16)) {
          actionType = 4;
          holding = false;
          state = 0;
          attackTarget(grabTarget);
          arrangeSegments();
          return;
        }
        nextDir = Game.findPath(this, grabTarget.posX, grabTarget.posY, grabTarget.zoneA, grabTarget.zoneB, true);
      } else {
        if (isNear(rallyX, rallyY, 6) || (nextDir = Game.findPath(this, rallyX, rallyY, rallyZones[0], rallyZones[1], false)) < 0) {
          arrangeSegments();
        }
      }
    } else if (mode == 2) {
      // The segment settles once it is within 12 of its slot, the slot cannot be reached, or the
      // position it last aimed for does not match where it stands.
      if (isNear(segmentPos[0], segmentPos[1], 12) || (nextDir = Game.findPath(this, segmentPos[0], segmentPos[1], segmentPos[2], segmentPos[3], true)) < 0 || targetX != posX || targetY != posY) {
        mode = 3;
      }
    } else if (mode == 3) {
      if (i != 0 && grabTarget != null) {
        if ((commandFlags & 64) != 0) {
          // Kind 5 targets wait 40 frames and others wait 10. Clearing bit 64 on every segment
          // starts the countdown only once.
          if (grabTarget.kind == 5) {
            attackFrames = 40;
          } else {
            attackFrames = 10;
          }
          attackTimer = attackFrames;
          setAllSegments(commandFlags & -65, (byte)3);
        }
        if (--attackTimer < 0) {
          if (grabTarget.kind == 7) {
            if ((commandFlags & 8) != 0) {
              // Aims 96 units out from the rally point along direction before throwing.
              cursor.posX = (short)(rallyX + dirStepX[direction] * 96);
              cursor.posY = (short)(rallyY + dirStepY[direction] * 96);
              dirIndex = Game.directionTo(cursor.posX - posX, cursor.posY - posY);
              throwGrenade((byte)2, false);
            } else if ((commandFlags & 4) != 0) {
              cursor.posX = (short)(rallyX + dirStepX[direction] * 96);
              cursor.posY = (short)(rallyY + dirStepY[direction] * 96);
              dirIndex = Game.directionTo(cursor.posX - posX, cursor.posY - posY);
              throwGrenade((byte)3, false);
            }
          }
          grabTarget.die(true);
          grabTarget = null;
        } else {
          Game.setFlag(attackTimer, 10);
        }
      }
    }
    dirIndex = Game.directionTo(cursor.posX - posX, cursor.posY - posY);
    // Walking uses pose 0 for the body and 8 for the overlay; standing uses the reverse.
    if (nextDir >= 0) {
      overlay.dirIndex = nextDir;
      overlay.timer = 8;
      velX = dirOffsetX[nextDir];
      velY = dirOffsetY[nextDir];
      timer = 0;
    } else {
      overlay.dirIndex = dirIndex;
      overlay.timer = 0;
      velX = 0;
      velY = 0;
      timer = 8;
    }
    if (holding && i != 0) {
      dirIndex = Game.directionTo(grabTarget.posX - posX, grabTarget.posY - posY);
      animId = -1;
      setPose((byte)32, dirIndex);
    } else {
      setPose(timer, dirIndex);
    }
    overlay.setPose(overlay.timer, overlay.dirIndex);
    if (velX != 0 || velY != 0) {
      targetX = (short)(posX + velX);
      targetY = (short)(posY + velY);
      move(false, true);
      overlay.posX = posX;
      overlay.posY = posY;
    }
  }

  /**
   * The overlay is hidden once health reaches 0.
   */
  public void paint(Graphics g) {
    MainCanvas.drawObject(g, this);
    if (health > 0) {
      MainCanvas.drawObject(g, overlay);
    }
  }

  private static void setAllSegments(int flags, byte newMode) {
    for (Snake node = head; node != null; node = node.next) {
      node.commandFlags = flags;
      node.mode = newMode;
    }
  }

  /**
   * Order codes that launch stores in commandFlags. No target and unlisted kinds get 1, which
   * launch treats as a walk to the given point.
   */
  private static int orderFor(Actor other) {
    if (other != null) {
      switch (other.kind) {
        case 3: return 97;
        case 7: return 67;
        case 5: return 81;
      }
    }
    return 1;
  }

  /**
   * Type 1 walks the squad to the given point, facing the way the head faces. Any other type
   * stands 32 units from the target along its attrs[7] facing, with 32 more upward for a kind-7
   * target facing 0, and turns direction by 4. Re-ordering against the current grabTarget is
   * refused unless it is kind 7. Both paths reject a rally point the head cannot reach.
   */
  public static boolean launch(int type, Actor other, int startX, int startY) {
    if (cooldown > 0) return false;
    if (type == 1) {
      byte[] bs = Game.zonesAt(startX, startY, -1, -1);
      if (Game.findPath(head, startX, startY, bs[0], bs[1], true) == -1) {
        MainCanvas.showMessage((short)0, (byte)1, 0);
        return false;
      }
      rallyX = startX;
      rallyY = startY;
      direction = head.dirIndex;
    } else {
      if (other == null) return false;
      direction = (byte)other.attrs[7];
      if (other.kind != 7 && other == grabTarget) return false;
      rallyX = other.posX + dirStepX[direction] * 32;
      rallyY = other.posY + dirStepY[direction] * 32;
      if (other.kind == 7 && direction == 0) {
        rallyY -= 32;
      }
      byte[] bs = Game.zonesAt(rallyX, rallyY, -1, -1);
      if (Game.findPath(head, rallyX, rallyY, bs[0], bs[1], false) == -1) {
        MainCanvas.showMessage((short)0, (byte)1, 0);
        return false;
      }
      direction = wrapDir(direction, 4);
    }
    setActionFrom(other, true, cursor.timer);
    grabTarget = other;
    attackTimer = 0;
    // Every segment gets the new order bits and mode 1. The countdown is reset so the next mode-3
    // phase starts fresh.
    setAllSegments(type, (byte)1);
    byte[] bs = Game.zonesAt(rallyX, rallyY, -1, -1);
    rallyZones[0] = bs[0];
    rallyZones[1] = bs[1];
    return true;
  }
}
