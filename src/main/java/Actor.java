/*
 * Models one game object, with its position, velocity, 8-way direction, animation playback,
 * per-kind state and its membership in Game lists and a grid of 128-unit cells. update() sets up a
 * freshly configured actor once; tick() runs each frame, and move(), dash() and separate() change
 * position and then call updateCell() to keep grid membership right. die(), takeHit() and the
 * dispatchEvent/handleEvent pair change state, and events pass between objects through indices
 * kept in attrs. The static scratch fields and boundsBuffer are shared by every actor, so values
 * left in them are overwritten by the next call from any actor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Holds kind 3 actors while they are linked into the grid; linkToGrid adds them, and
     * unlinkFromGrid and die remove them.
     */
    public static Vector waitingList = new Vector(3);

    static {
        enemiesLeft = 0;
        joinedCount = 0;
    }
    /**
     * Kinds 3 and 5 enter this list in die(); tick() removes them once attrs[0] has counted up
     * past 126.
     */
    public static Vector activeList = new Vector(5);

    static int imageIds[];

    static byte clipRects[][];

    static byte framePieces[][][];

    /**
     * Indexed as [animSet][animId][frameIndex]; each entry is the frame shown at that step of the
     * animation.
     */
    static byte frameTable[][][];

    /**
     * Direction index 0 points to negative y and index 2 to positive x, stepping round in order;
     * diagonals use 3 so their length stays near 4.
     */
    static final byte dirOffsetX[] = {
        0, 3, 4, 3, 0, -3, -4, -3
    };

    static final byte dirOffsetY[] = {
        -4, -3, 0, 3, 4, 3, 0, -3
    };

    static final byte walkStepX[] = {
        0, 2, 2, 2, 0, -2, -2, -2
    };

    static final byte walkStepY[] = {
        -2, -2, 0, 2, 2, 2, 0, -2
    };

    /**
     * Same values as dirOffsetX/dirOffsetY, giving a step of about 4 units per direction.
     */
    static final byte runStepX[] = {
        0, 3, 4, 3, 0, -3, -4, -3
    };

    static final byte runStepY[] = {
        -4, -3, 0, 3, 4, 3, 0, -3
    };
    byte animSet;
    byte animId;
    byte frameIndex;
    byte frame;
    boolean animDone;
    /**
     * Per-kind slots: [0] is a lifetime counter, slots 1 to 4, 8 and 9 hold event target indices
     * read by dispatchEvent, [6] holds a carried value, [8] health and [10] a label value drawn by
     * paint.
     */
    short attrs[];
    /**
     * Offsets relative to the position while flag 0x20 is set; otherwise update() turns them into
     * absolute coordinates once.
     */
    short bounds[];
    /**
     * Passed as the sender in events; clones made by cloneAt get -1.
     */
    short ownerIndex;
    short kind;
    short flags;
    boolean hasTarget;
    short posX;
    short targetX;
    short posY;
    short targetY;
    byte velX;
    byte velY;
    byte auxState;
    /**
     * For kinds other than 0 and 1, getState() returns this value, and die() acts only when it is
     * 0.
     */
    byte timer;
    byte dirIndex;
    byte zoneA;
    byte zoneB;
    byte gridRow;
    byte gridCol;
    /**
     * Doubly linked list per grid cell, headed by Game.grid[gridRow][gridCol].
     */
    Actor prevLink;
    Actor nextLink;
	/**
	 * Unit steps for directions 0 to 7; index 8 is the zero step.
	 */
	public static final byte dirStepX[] = {
        0, 1, 1, 1, 0, -1, -1, -1, 0
    };

    public static final byte dirStepY[] = {
        -1, -1, 0, 1, 1, 1, 0, -1, 0
    };
	
    public void update()
    {
        // Resets the animation, zones, list and grid membership, bounds and per-kind counters of a
        // newly placed actor. Because the bounds are made absolute here, update must run only once
        // per actor.
        auxState = -1;
        // Restarts the current animation at frame 0, unless animId is negative.
        setAnimation(animId);
        byte zones[] = Game.zonesAt(posX, posY, -1, -1);
        zoneA = zones[0];
        zoneB = zones[1];
        if((flags & 0x400) != 0)
            timer = 0;
        if((flags & 8) != 0)
            addToList();
        // Cells are 128 units wide, e.g. posY 300 gives row 2.
        gridRow = (byte)(posY / 128);
        gridCol = (byte)(posX / 128);
        if((flags & 0x200) != 0)
            linkToGrid();
        if((flags & 0x20) == 0)
        {
            // The relative box becomes absolute once; a second call would shift it again.
            bounds[0] += posX;
            bounds[2] += posX;
            bounds[1] += posY;
            bounds[3] += posY;
        }
        if(kind == 7)
        {
            // Kind 7 marks its whole box with value 16 in the Game map; die() marks it again with
            // the done state.
            flags |= 0x40;
            short area[] = getBounds();
            Game.markArea(area[0], area[1], area[2], area[3], 16, false);
        } else
        if(kind != 2)
            if(kind == 3)
                hostagesLeft++;
            else
            if(kind == 5)
                bombsLeft++;
            else
            if(kind == 1)
                enemiesLeft++;
        // Starts the lifetime counter at -127; tick() then needs 254 increments before attrs[0]
        // exceeds 126.
        attrs[0] = -127;
    }

	public static int hostagesLeft;

    /**
     * Builds a copy at (x, y) that shares the template's kind, animation set, direction, velocity,
     * attrs and bounds, then runs update() on it. A new Actor has flags 0, so flags become exactly
     * extraFlags. setAnimation(anim) is skipped when the copied animId is negative.
     */
    public Actor cloneAt(short x, short y, int extraFlags, byte anim)
    {
        Actor copy = new Actor();
        copy.ownerIndex = -1;
        copy.kind = kind;
        copy.flags |= extraFlags;
        copy.animSet = animSet;
        copy.animId = animId;
        copy.setAnimation(anim);
        copy.dirIndex = dirIndex;
        copy.posX = x;
        copy.posY = y;
        copy.velX = velX;
        copy.velY = velY;
        int length = attrs.length;
        if(length > 0)
        {
            copy.attrs = new short[length];
            System.arraycopy(attrs, 0, copy.attrs, 0, length);
        }
        copy.bounds = new short[4];
        // The copied bounds are offsets that update() adds to the new position.
        System.arraycopy(bounds, 0, copy.bounds, 0, 4);
        copy.update();
        return copy;
    }
	public static int bombsLeft;
	public static int enemiesLeft;
	public static int joinedCount;

	/**
	 * Spawns a shot from template typeIndex. In place, it sits on this actor with timer -1;
	 * otherwise it starts 28 units higher, aimed to reach (destX, destY) in timer ticks with a
	 * sideways kick. The flags 520 (0x208) make the shot's update() add it to a list and link it
	 * into the grid.
	 */
	public Actor fireAt(byte dir, short destX, short destY, short value, byte typeIndex, boolean inPlace)
    {
        byte sideDir;
        Actor shot;
        if(inPlace)
        {
            shot = Game.commonActors[typeIndex].cloneAt(posX, posY, 520, (byte)1);
            shot.timer = -1;
            shot.hasTarget = false;
        } else
        {
            shot = Game.commonActors[typeIndex].cloneAt(posX, (short)(posY - 28), 520, (byte)1);
            shot.targetX = destX;
            shot.targetY = destY;
            shot.hasTarget = true;
            // Turns two steps, a quarter turn, for the sideways kick: back for directions 1 to 4,
            // forward for 0 and 5 to 7. tick() uses the same rule to remove the kick again.
            if(dir <= 4 && dir != 0)
                sideDir = wrapDir(dir, -2);
            else
                sideDir = wrapDir(dir, 2);
            // The distance test uses this actor's position, not the raised shot position.
            if(!isNear(destX, destY, 80))
                shot.timer = 8;
            else
                shot.timer = 6;
            // Example: shooter at (100,100), dest (200,100), dir 2: the shot starts at (100,72)
            // with timer 8 and sideDir 0, so velX = 100/8 = 12 and velY = 28/8 - 4 = -1.
            shot.velX = (byte)((destX - shot.posX) / shot.timer + (dirStepX[sideDir] << 2));
            shot.velY = (byte)((destY - shot.posY) / shot.timer + (dirStepY[sideDir] << 2));
            shot.dirIndex = dir;
        }
        shot.attrs[6] = value;
        return shot;
    }

    public void tick()
    {
        // The animation advances before the kind logic, so animDone may already be set this tick.
        stepAnimation();
        switch(kind)
        {
        default:
            break;

        case 5:
        case 3:
            // Only a nonzero timer (set by die) starts the countdown to removal.
            if(getState() == 0)
                break;
            if(attrs[0] > 126)
            {
                removeFromList();
                activeList.removeElement(this);
                break;
            }
            attrs[0]++;
            break;

        case 7:
            if(animDone)
                removeFromList();
            break;

        case 15:
            // Animation 0 is the burst; when it ends the actor leaves the grid and its list, and
            // its flags get bit 15 and up set.
            if(animId == 0)
            {
                if(animDone)
                {
                    unlinkFromGrid();
                    removeFromList();
                    flags |= 0xffff8000;
                    Game.setFlag(0, 2);
                    Game.setFlag(1, 7);
                }
                break;
            }
            // Counting ends only when no other actor holds Game.explodingActor; otherwise the
            // timer stays negative and the check repeats next tick.
            if(--timer < 0)
            {
                if(Game.explodingActor == null)
                {
                    MainCanvas.playMidi(4, 1, true);
                    if(hasTarget)
                    {
                        posX = targetX;
                        posY = targetY;
                        updateCell();
                    }
                    setAnimation((byte)0);
                    Game.explodingActor = this;
                    // When attrs[1] is 3, the actor also leaves the grid as the burst starts.
                    if(attrs[1] == 3)
                    {
                        unlinkFromGrid();
                        Game.setFlag(1, 2);
                    }
                }
                break;
            }
            byte sideDir;
            if(dirIndex <= 4 && dirIndex != 0)
                sideDir = wrapDir(dirIndex, -2);
            else
                sideDir = wrapDir(dirIndex, 2);
            // Removes one unit of the sideways kick each tick. For the example in fireAt, velY
            // goes -1, 0, 1, 2, 3, so the kick is gone after four ticks.
            velX -= dirStepX[sideDir];
            velY -= dirStepY[sideDir];
            // A zero velocity skips movement for this tick.
            if(velX == 0 && velY == 0)
                break;
            posX += velX;
            posY += velY;
            updateCell();
            break;

        case 16:
            flags |= 0xffff8000;
            break;
        }
    }

    public boolean isReady()
    {
        // Kinds other than 7 need both 0x400 and 0x10 set (0x410 = 1040) before the timer is
        // checked.
        if(kind != 7 && (flags & 0x410) != 1040)
            return false;
        return timer == 0;
    }

    /**
     * Returns the shared boundsBuffer as minX, minY, maxX, maxY. Copy the values before the next
     * getBounds call from any actor.
     */
    public short[] getBounds()
    {
        if((flags & 0x20) == 0)
        {
            for(int j = 0; j < 4; j++)
                boundsBuffer[j] = bounds[j];

            return boundsBuffer;
        }
        boundsBuffer[0] = posX;
        boundsBuffer[2] = posX;
        boundsBuffer[1] = posY;
        boundsBuffer[3] = posY;
        // Kind 1 uses a fixed box 20 wide and 40 tall above its position.
        if(kind == 1)
        {
            boundsBuffer[0] -= 10;
            boundsBuffer[2] += 10;
            boundsBuffer[1] -= 40;
            boundsBuffer[3] += 0;
        } else
        {
            boundsBuffer[0] += bounds[0];
            boundsBuffer[2] += bounds[2];
            boundsBuffer[1] += bounds[1];
            boundsBuffer[3] += bounds[3];
        }
        return boundsBuffer;
    }

    /**
     * Square test: both axis distances must be at most range. Example: pos (100,100), point
     * (180,150), range 80 gives dx 80 and dy 50, so the result is true.
     */
    public boolean isNear(int x, int y, int range)
    {
        int d;
        if(posX > x)
            d = posX - x;
        else
            d = x - posX;
        if(d > range)
            return false;
        if(posY > y)
            d = posY - y;
        else
            d = y - posY;
        if(d > range)
            return false;
        return true;
    }

    // Rotates a direction 0..7 by the given offset, wrapping around.
    public static byte wrapDir(byte dir, int offset)
    {
        // Adding 56, a multiple of 8, leaves the result unchanged; example (1 - 2 + 56) & 7 = 7.
        return (byte)(dir + offset + 56 & 7);
    }

    public void paint(Graphics g)
    {
        if(kind == 15 && animId == 0)
        {
            // Grows from 0 toward 50 over the burst animation, e.g. frame 5 of 10 gives 25, drawn
            // centred with width 50.
            tempValue = frameIndex * 50 / frameTable[animSet][animId].length;
            if(tempValue > 0)
                MainCanvas.drawLabelAt(g, posX - Game.scrollX - tempValue, posY - Game.scrollY - tempValue, tempValue << 1, 1);
        }
        MainCanvas.drawObject(g, this);
        // Kind 3 with timer 0 shows attrs[10] 33 units above itself when it is not negative.
        if(kind == 3 && timer == 0)
        {
            tempValue = attrs[10];
            if(tempValue >= 0)
                MainCanvas.drawLabelAt(g, posX, posY - 33, tempValue, 0);
        }
    }

    /**
     * Kind 2 goes to sideList, kind 10 to deadList and all others to mainList. Bit 8 records
     * membership, and the contains check prevents duplicates.
     */
    public void addToList()
    {
        flags |= 8;
        Vector list = null;
        if(kind == 2)
            list = Game.sideList;
        else
        if(kind == 10)
            list = Game.deadList;
        else
            list = Game.mainList;
        if(list != null && !list.contains(this))
            list.addElement(this);
    }

    public void removeFromList()
    {
        // -9 is ~8, which clears the membership bit.
        flags &= -9;
        if(kind == 2)
            Game.sideList.removeElement(this);
        else
        if(kind == 10)
            Game.deadList.removeElement(this);
        else
            Game.mainList.removeElement(this);
    }

    public void linkToGrid()
    {
        Actor head = Game.grid[gridRow][gridCol];
        // Inserts at the head only when not already linked; a lone member has null links but is
        // the head, hence the third test.
        if(nextLink == null && prevLink == null && this != head)
        {
            nextLink = head;
            prevLink = null;
            if(head != null)
                head.prevLink = this;
            Game.grid[gridRow][gridCol] = this;
        }
        if(kind == 3 && !waitingList.contains(this))
            waitingList.addElement(this);
    }

    /**
     * Relies on the current gridRow/gridCol, so it must run before those change, as updateCell
     * does. Calling it on an unlinked actor changes nothing.
     */
    public void unlinkFromGrid()
    {
        Actor prev = prevLink;
        Actor next = nextLink;
        prevLink = null;
        nextLink = null;
        if(next != null)
            next.prevLink = prev;
        if(prev != null)
            prev.nextLink = next;
        else
        if(this == Game.grid[gridRow][gridCol])
            Game.grid[gridRow][gridCol] = next;
        if(kind == 3)
            waitingList.removeElement(this);
    }

    /**
     * Acts only when getState() is 0. done picks between the two outcomes of each kind, and
     * Game.needsRefresh is set for every kind.
     */
    public void die(boolean done)
    {
        if(getState() != 0)
            return;
        Game.needsRefresh = true;
        switch(kind)
        {
        case 1:
        case 2:
        case 4:
        case 6:
        case 8:
        case 9:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 23:
        default:
            break;

        case 0:
            // A negative index marks a snake that has not yet joined. Joining clears 0x400, which
            // makes isReady false, and shows message 18 + index - 1, e.g. 16 for index -1.
            if(((Snake)this).index < 0)
            {
                joinedCount++;
                flags &= ~0x400;
                addToList();
                linkToGrid();
                MainCanvas.showMessage((short)(18 + ((Snake)this).index - 1), (byte)4, 0);
            }
            break;

        case 24:
            // -17 is ~16, which clears one of the bits isReady needs.
            flags &= -17;
            Game.completeTask(ownerIndex);
            MainCanvas.showMessage((short)15, (byte)4, 0);
            removeFromList();
            break;

        case 7:
            // The timer and the animation step follow done: 1 and animId + 1, or 0 and animId - 1.
            timer = done ? (byte)1 : (byte)0;
            unlinkFromGrid();
            if(done)
            {
                dispatchEvent(1, ownerIndex);
                dispatchEvent(2, ownerIndex);
                dispatchEvent(8, ownerIndex);
                dispatchEvent(9, ownerIndex);
                dispatchEvent(4, ownerIndex);
                dispatchEvent(3, ownerIndex);
                MainCanvas.playMidi(3, 1, true);
            }
            animId += done ? 1 : -1;
            short area[] = getBounds();
            Game.markArea(area[0], area[1], area[2], area[3], 16, done);
            break;

        case 22:
            unlinkFromGrid();
            removeFromList();
            timer = 1;
            MainCanvas.showMessage((short) 14, (byte)4, 0);
            // Adds 4 fragments in extended mode, otherwise 2, capped at 9.
            if(Game.extendedMode)
                Snake.fragCount += 4;
            else
                Snake.fragCount += 2;
            if(Snake.fragCount > 9)
                Snake.fragCount = 9;
            MainCanvas.drawBottomBar(2, 2, Snake.fragCount);
            break;

        case 3:
            if(!activeList.contains(this))
            {
                activeList.addElement(this);
System.out.println("Add there 3");
            }
            hostagesLeft--;
            if(done)
            {
                timer = 1;
                animId += 4;
                dispatchEvent(1, ownerIndex);
                dispatchEvent(3, ownerIndex);
                dispatchEvent(9, ownerIndex);
                Game.stats[8]++;
                if(hostagesLeft > 0)
                    MainCanvas.showMessage((short) 12, (byte)4, 0);
                else
                    MainCanvas.showMessage((short) 28, (byte)4, 0);
            } else
            {
                // Timer -1 makes getState nonzero. Two separate() calls push the actor up to 8
                // units off nearby blocked cells.
                timer = -1;
                separate();
                separate();
                // Remaps the animation to 8 or 9 above its block of four: low bits 0 or 1 add 8
                // and bits 2 or 3 add 9. Example: 5 gives 12 and 7 gives 13. From 8 upward, 2 is
                // added first.
                tempIndex = animId;
                if(animId >= 8)
                    tempIndex += 2;
                tempIndex &= 3;
                animId -= tempIndex;
                tempIndex >>= 1;
                animId += 8 + tempIndex;
                if(attrs[10] < 0)
                {
                    if(!Game.inRect(Game.viewRect, posX, posY))
                        Game.spawnEffect(posX, posY, 5);
                } else
                {
                    Game.mission.attrs[6] = ownerIndex;
                }
            }
            waitingList.removeElement(this);
            addToList();
            break;

		case 5:
            activeList.addElement(this);
System.out.println("Add there 4");
            bombsLeft--;
            if(done)
            {
                timer = 1;
                animId = 1;
                dispatchEvent(1, ownerIndex);
                dispatchEvent(3, ownerIndex);
                dispatchEvent(9, ownerIndex);
                if(bombsLeft > 0)
                    MainCanvas.showMessage((short) 13, (byte)4, 0);
                else
                    MainCanvas.showMessage((short) 27, (byte)4, 0);
                break;
            } else
            {
                Game.mission.attrs[6] = ownerIndex;
                animId = 1;
                timer = -1;
                unlinkFromGrid();
                // The in-place shot carries kind (5) in attrs[6]. It is not stored here; its own
                // update() puts it in a list and the grid.
                fireAt(dirIndex, posX, posY, kind, (byte)2, true);
            }
            break;

        case 11:
            timer = 1;
            break;
        }
    }

    /**
     * Kind 0 yields -1 when not ready, kind 1 yields 1, and other kinds yield their timer. 0 means
     * die() may act.
     */
    public int getState()
    {
        byte state = 0;
        if(kind == 0)
        {
            if(!isReady())
                state = -1;
        } else
        if(kind == 1)
        {
            if(!isReady())
                state = 1;
        } else
        {
            state = timer;
        }
        return state;
    }

    /**
     * attrs[id] names the next object in Game.objects. A negative target, or one equal to the
     * original sender, ends the chain, so a loop back to the sender stops. Event 1 fires once,
     * because its slot is then cleared.
     */
    public void dispatchEvent(int id, int senderIndex)
    {
        int target = attrs[id];
        if(target < 0 || senderIndex == target)
        {
            return;
        } else
        {
            Game.objects[target].handleEvent(id, senderIndex, ownerIndex);
            if(id == 1)
                attrs[1] = -1;
            return;
        }
    }

    /**
     * Applies the event and then forwards it to this object's own target for the same id, keeping
     * the original senderIndex. Event 8 is forwarded as event 2, and event 3 is not forwarded.
     */
    public void handleEvent(int id, int senderIndex, int extra)
    {
        switch(id)
        {
        case 1:
            if(kind == 0)
                die(true);
            else
            {
                addToList();
                linkToGrid();
            }
            break;

		case 8:
        case 2:
            removeFromList();
            unlinkFromGrid();
            id = 2;
            if(kind == 2)
                dispatchEvent(1, ownerIndex);
            break;

        case 3:
            flags |= 0x10;
            break;

        case 4:
            Game.spawnEffect(posX, posY, 2);
            break;

        case 5:
            die(true);
            break;
        }
        if(id != 3)
            dispatchEvent(id, senderIndex);
    }
	static int tempValue;

    public void takeHit(Actor source, int damage)
    {
        if(Game.isFlagSet(1))
            return;
        tempValue = damage;
        // The low byte is doubled, e.g. 0x405 gives 10. Bits 0x400 or 0x800 suppress the hit
        // effect for kind 3.
        damage = (damage & 0xff) << 1;
        if(kind == 3)
        {
            if(attrs[8] > 0)
            {
                if((tempValue & 0xc00) == 0)
                    Game.spawnEffect(posX, posY - 16, 0);
                attrs[8] -= damage;
                if(attrs[8] <= 0)
                {
                    // Resetting timer to 0 undoes the done state and lets die(false) pass its
                    // getState guard.
                    if(timer == 1)
                    {
                        timer = 0;
                        Game.stats[8]--;
                        animId -= 4;
                    }
                    die(false);
                }
            }
        } else
        if(kind == 5 && attrs[8] > 0)
        {
            // Kind 5 is destroyed by any hit without bit 0x400; with that bit its health is left
            // unchanged.
            if((tempValue & 0x400) != 1024)
                attrs[8] = -1;
            if(attrs[8] <= 0)
                die(false);
        }
    }

    public void move(boolean marksCell, boolean collides)
    {
        // Mask 63 adds bit 8 to 55 when this actor's cell marking is in use. The marking is
        // applied with true before probing and false after moving.
        int mask = 55;
        if(marksCell)
        {
            Game.markArea(posX, posY, posX, posY, 8, true);
            mask = 63;
        }
        if(collides)
        {
            // Each axis is tried on its own, so a blocked axis still lets the other one slide.
            // Probe results below 6 count as passable.
            if(Game.probe(posX + velX, posY, true, mask) < 6)
                posX += velX;
            if(Game.probe(posX, posY + velY, true, mask) < 6)
                posY += velY;
            tempValue = Game.cellSize >> 1;
            // Keeps the actor 5 units off blocked neighbours. Example with cellShift 5 and
            // cellSize 32: posX 100 gives anchor 96 and offset 4, under half a cell, so if 95 is
            // blocked posX becomes 101.
            anchorX = posX >> Game.cellShift << Game.cellShift;
            if(posX - anchorX < tempValue)
            {
                if(Game.probe(posX - 5, posY, true, mask) >= 6)
                    posX = (short)(anchorX + 5);
            } else
            if(Game.probe(posX + 5, posY, true, mask) >= 6)
                posX = (short)(anchorX - 5 + Game.cellSize);
            anchorY = posY >> Game.cellShift << Game.cellShift;
            if(posY - anchorY < tempValue)
            {
                if(Game.probe(posX, posY - 5, true, mask) >= 6)
                    posY = (short)(anchorY + 5);
            } else
            if(Game.probe(posX, posY + 5, true, mask) >= 6)
                posY = (short)(anchorY - 5 + Game.cellSize);
        } else
        {
            posX += velX;
            posY += velY;
        }
        if(marksCell)
            Game.markArea(posX, posY, posX, posY, 8, false);
        byte zones[] = Game.zonesAt(posX, posY, zoneA, zoneB);
        zoneA = zones[0];
        zoneB = zones[1];
        updateCell();
    }

    public void updateCell()
    {
        byte col = gridCol;
        byte row = gridRow;
        // Moves at most one cell per axis per call, and a position exactly on colStart + 128 stays
        // in the current cell.
        if(posX < Game.colStarts[gridCol])
            col--;
        else
        if(posX > Game.colStarts[gridCol] + 128)
            col++;
        if(posY < Game.rowStarts[gridRow])
            row--;
        else
        if(posY > Game.rowStarts[gridRow] + 128)
            row++;
        if(col != gridCol || row != gridRow)
        {
            unlinkFromGrid();
            gridCol = col;
            gridRow = row;
            linkToGrid();
        }
    }

    public void setAnimation(byte anim)
    {
        // A negative current animId locks the animation; the new value is ignored.
        if(animId < 0)
            return;
        animDone = false;
        animId = anim;
        frameIndex = 0;
        frame = frameTable[animSet][animId][frameIndex];
    }

    public void setPose(byte base, byte offset)
    {
        byte previous = animId;
        // A base with the high bit set halves the offset, e.g. base (byte)0x82 with offset 6 gives
        // 2 + 3 = 5.
        if((base & 0xffffff80) != 0)
            animId = (byte)((base & 0x7f) + (offset >> 1));
        else
            animId = (byte)(base + offset);
        // Restarts only on a change, so repeated calls keep playing the same animation.
        if(previous != animId)
            setAnimation(animId);
    }

    public void stepAnimation()
    {
        frameIndex++;
        byte frames[] = frameTable[animSet][animId];
        // Wraps to frame 0; animDone then stays true until setAnimation.
        if(frameIndex >= frames.length)
        {
            frameIndex = 0;
            animDone = true;
        }
        frame = frames[frameIndex];
    }

    // Pushes the actor away from blocked cells in the four main directions.
    void separate()
    {
        tempIndex = 0;
        anchorX = 0;
        anchorY = 0;
        // Checks directions 0, 2, 4 and 6 at 8 and 16 units. Each blocked probe (result above 1)
        // adds 2 units, and the sum is then subtracted. Example: blocked at both points to the
        // right gives anchorX 4, so posX drops by 4.
        for(tempIndex = 0; tempIndex < 7; tempIndex += 2)
        {
            scratchDx = dirStepX[tempIndex] << 3;
            scratchDy = dirStepY[tempIndex] << 3;
            if(Game.probe(posX + scratchDx, posY + scratchDy, true, 63) > 1)
            {
                anchorX += dirStepX[tempIndex] + dirStepX[tempIndex];
                anchorY += dirStepY[tempIndex] + dirStepY[tempIndex];
            }
            if(Game.probe(posX + scratchDx + scratchDx, posY + scratchDy + scratchDy, true, 63) > 1)
            {
                anchorX += dirStepX[tempIndex] + dirStepX[tempIndex];
                anchorY += dirStepY[tempIndex] + dirStepY[tempIndex];
            }
        }

        posX -= anchorX;
        posY -= anchorY;
        updateCell();
    }

    /**
     * Only ready actors of kinds 0, 1 and 3 move.
     */
    void dash(int dir, int distance)
    {
        if(!isReady())
            return;
        if(kind != 3 && kind != 0 && kind != 1)
            return;
        // Diagonals travel a quarter less, e.g. 16 becomes 12.
        if((dir & 1) == 1)
            distance -= distance >> 2;
        Game.markArea(posX, posY, posX, posY, 8, true);
        if(dirStepX[dir] > 0)
            scratchDx = (byte) distance;
        else
        if(dirStepX[dir] < 0)
            scratchDx = (byte)(-distance);
        else
            scratchDx = 0;
        if(dirStepY[dir] > 0)
            scratchDy = (byte) distance;
        else
        if(dirStepY[dir] < 0)
            scratchDy = (byte)(-distance);
        else
            scratchDy = 0;
        int shift = Game.cellShift;
        // Splits the move into one step per cell crossed plus one, and stops before the first
        // blocked step. Example: distance 40 with cellShift 4 gives 3 steps of 13, 39 in all.
        int steps = Math.max(Math.abs(scratchDx) >> shift, Math.abs(scratchDy) >> shift) + 1;
        int stepX = scratchDx / steps;
        int stepY = scratchDy / steps;
        for(int s = 0; s < steps; s++)
        {
            posX += stepX;
            posY += stepY;
            if(Game.probe(posX, posY, true, 63) > 1)
            {
                posX -= stepX;
                posY -= stepY;
                break;
            }
        }

        updateCell();
    }


	static int[] pairBuffer = new int[2];

	/**
	 * Shared scratch values for move, separate and dash; every call overwrites them.
	 */
	static int anchorX;
	static int anchorY;
	static byte tempIndex;
	static int scratchDy;
	static int scratchDx;
	static short[] boundsBuffer = new short[4];

}
