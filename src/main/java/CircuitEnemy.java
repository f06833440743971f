/*
 * Drives one enemy through a state machine advanced by tick. State 0 idles, patrols or turns while
 * findTarget and scoreTarget look for a target. handleEvent 9 engages it into state 1 (face the
 * target) or state 2 (walk to the point in attrs[12], attrs[13]), and both lead to state 3, where
 * pursue paths toward the goal or calls tryShoot. takeHit provokes engagement and applies damage;
 * at zero health, states 64 and 65 play the death pose and then drop the actor from activeList.
 * Static fields are shared by all enemies: ranges are recomputed by each tick, while
 * alarmProgress, shotIndex and the aim arrays carry across enemies.
 */
import javax.microedition.lcdui.Graphics;

// Enemy actor: patrols or stands guard, spots a target, then chases and attacks it.
public class CircuitEnemy extends Actor {
    /**
     * Aim markers shared by all enemies: tryShoot writes the aim point (raised 16 pixels) and its
     * radius at index aimCount, and stops adding once six are stored.
     */
    public static short[] aimXs = new short[6];
    public static short[] aimYs = new short[6];
    public static short[] aimRadii = new short[6];
    public static int aimCount = 0;
    public static int noAlarm = -2;
    public static int alarmStart = 0;
    /**
     * Shared across enemies, so the last enemy to tick sets it: noAlarm (-2) is the starting
     * value, -1 while turning, 60 minus alarmTimer while attrs[15] is -126, alarmRaised (-3) at
     * -127, and alarmStart at 51 if still negative.
     */
    public static int alarmProgress;
    public static int alarmRaised;
    /**
     * Turn sequences for moveType 3, each entry added to dirIndex modulo 8: row {2,2,2,2} turns a
     * full circle in four steps, and row {2,-2} swings back and forth between two facings.
     */
    public static final byte[][] circleOffsets;
    /**
     * Patrol routes for moveType 2: each entry is a direction whose dirStepX and dirStepY signs
     * shift the patrol goal by attrs[10] and attrs[11]. Bits 4 to 6 of attrs[7] pick the row.
     */
    public static final byte[][] moveSteps;
    /**
     * Hit pattern for the basic shot, cycled by the shared shotIndex, so one shot in three deals
     * damage, counted across every enemy that uses that weapon.
     */
    static final byte[] shotPattern;
    static byte shotIndex;

    /**
     * Index into Game.objects of the engaged actor, or -1 when idle.
     */
    short targetIndex;
    short health;
    /**
     * 0 idle, 1 facing the target, 2 walking to a point, 3 pursuing, 64 dying, 65 dead body.
     */
    byte state;
    byte patrolIndex;
    byte turnTimer;
    byte actionTimer;
    /**
     * Counts down once per tryShoot call; a shot fires when it drops below zero.
     */
    byte attackCooldown;
    /**
     * Set to 60 on engaging toward the attrs[12], attrs[13] point; when it runs out, the enemy
     * dispatches event 5.
     */
    byte alarmTimer;
    short goalX;
    short goalY;
    byte goalZoneA;
    byte goalZoneB;
    boolean sawTarget;
    /**
     * Shared by all enemies, so tick recomputes both from the enemy's own attrs[14] before the
     * state machine reads them.
     */
    static int sightRange;
    static int attackRange;
    public static Actor[] pendingActors = new Actor[10];
    public static int pendingCount = 0;
    public static Actor[] spareActors = new Actor[10];
    public static int spareCount = 0;

    static {
        noAlarm = -2;
        alarmStart = 0;
        alarmProgress = noAlarm;
        alarmRaised = -3;
        circleOffsets = new byte[][]{{2, -2}, {2, -2, -2, 2}, {2, 2, 2, 2}};
        moveSteps = new byte[][]{{3, 7}, {2, 6, 4, 0}, {4, 0, 6, 2, 0, 4, 2, 6}, {2, 4, 6, 0}, {4, 2, 0, 6}, {2, 4, 0, 6}, {4, 2, 6, 0}};
        shotPattern = new byte[]{1, 0, 0};
        shotIndex = 0;
    }

    public void update() {
        super.update();
        // Splits animId into a pose code and a direction: the low three bits become dirIndex and
        // the rest becomes timer. animId 19 gives timer 16 and dirIndex 3, while animId 130 casts
        // to timer -128, whose high bit doubles dirIndex from 2 to 4.
        timer = (byte) (this.animId & -8);
        dirIndex = (byte) (this.animId - timer);
        if ((timer & ~127) != 0) {
            dirIndex = (byte) (dirIndex << 1);
        }
        // The patrol goal starts at the spawn position, so moveSteps offsets accumulate from here.
        goalX = posX;
        goalY = posY;
        state = 0;
        targetIndex = -1;
        // Full health is 100, or 200 for kind 5; paint's health bar divides by these plus 3.
        health = 100;
        if (kind == 5) {
            health = 200;
            System.out.println("m_blood=200");
        }
    }

    public void tick() {
        // States 64 and up are dying: only the death steps run, then the method returns.
        if (state >= 64) {
            if (state == 65) {
                if (animDone) {
                    // attrs[0] counts ticks after the death pose finishes; once it passes 126, the
                    // body leaves both lists.
                    attrs[0]++;
                    if (attrs[0] > 126) {
                        removeFromList();
                        activeList.removeElement(this);
                    }
                } else {
                    stepAnimation();
                }
            } else if (state == 64) {
                // auxState holds the death pose code chosen by takeHit. It is applied once,
                // switching to the death animation set, then cleared so later ticks only advance
                // frames.
                if (auxState != -1) {
                    this.timer = auxState;
                    auxState = -1;
                    animDone = true;
                    animSet = Game.deathAnimSet;
                    this.animId = -1;
                    setPose(timer, dirIndex);
                } else {
                    stepAnimation();
                }
                if (animDone) {
                    // On finishing, the body moves to state 65 with pose -128 and flag 64, and
                    // events 3 and 1 go out for this enemy.
                    Game.needsRefresh = true;
                    state = 65;
                    timer = -128;
                    setPose(timer, dirIndex);
                    flags |= 64;
                    dispatchEvent(3, ownerIndex);
                    dispatchEvent(1, ownerIndex);
                } else {
                    separate();
                }
            }
            return;
        }
        if (state == 0) {
            // Packs the direction into the second byte: for dirIndex 5 the code is 2 + 1280 = 1282
            // when idle and 1283 when engaged.
            Game.trackActor(this, 2 + (dirIndex << 8));
        } else {
            Game.trackActor(this, 3 + (dirIndex << 8));
        }
        // A forced pose from takeHit takes over the tick. The flinch code 40 is held until its
        // animation finishes, while any other code plays a single step and is cleared.
        if (auxState != -1) {
            if (timer != auxState) {
                timer = auxState;
                setPose(timer, dirIndex);
            }
            stepAnimation();
            if (auxState == 40 && !animDone) {
                return;
            }
            auxState = -1;
            return;
        }
        // turnTimer (100 after a hit with flag 1024) freezes the enemy and rotates it one step
        // every fourth tick, by +1 or -1 modulo 8 depending on ownerIndex parity, so 100 ticks
        // give 25 turns.
        if (turnTimer > 0) {
            alarmProgress = -1;
            timer = 8;
            if ((turnTimer & 3) == 0) {
                dirIndex = (byte) (dirIndex + ((ownerIndex & 1) != 0 ? 1 : 7));
                dirIndex = (byte) (dirIndex & 7);
            }
            turnTimer = (byte) (turnTimer - 1);
        } else {
            // Publishes this enemy's alarm state into the shared alarmProgress; with alarmTimer at
            // 45, code -126 gives 15.
            if (attrs[15] == -126) {
                alarmProgress = 60 - alarmTimer;
            } else if (attrs[15] == -127) {
                alarmProgress = alarmRaised;
            } else if (attrs[15] == 51) {
                if (alarmProgress < 0) {
                    alarmProgress = alarmStart;
                }
            }
            // When the 60-tick countdown ends, attrs[15] reads 52 only while event 5 is
            // dispatched, then settles at -127.
            if (alarmTimer > 0) {
                alarmTimer = (byte) (alarmTimer - 1);
                if (alarmTimer <= 0) {
                    attrs[15] = 52;
                    dispatchEvent(5, ownerIndex);
                    attrs[15] = -127;
                    actionTimer = -1;
                }
            }
            // Ranges from attrs[14]: bit 2 gives 300 for both. Otherwise sight is 180, and attack
            // range is 70 with bit 16, 20 with bit 256, or else 125. Bit 32 adds a quarter, so 125
            // becomes 156 and 180 becomes 225.
            short flagBits = attrs[14];
            if ((flagBits & 2) != 0) {
                sightRange = 300;
                attackRange = 300;
            } else {
                sightRange = 180;
                if ((flagBits & 16) != 0) {
                    attackRange = 70;
                } else if ((flagBits & 256) != 0) {
                    attackRange = 20;
                } else {
                    attackRange = 125;
                }
                if ((flagBits & 32) != 0) {
                    attackRange += attackRange >> 2;
                    sightRange += sightRange >> 2;
                }
            }
            // Cleared each tick; only pursue sets it again, when the goal is kind 0 and the line
            // to it is clear.
            sawTarget = false;
            int dx;
            switch (state) {
                case 0:
                    // The low nibble of attrs[7] picks idle behaviour: 2 patrols, 3 turns in
                    // place, and other values stand still. With 4, findTarget skips its search and
                    // returns null, so such enemies never spot anything here.
                    int moveType = attrs[7] & 15;
                    Actor target = findTarget(moveType == 4);
                    // A sighting only counts while Snake.segmentCount is positive. A target not of
                    // kind 0 is swapped for Snake.head, and handleEvent 9 on itself switches to
                    // state 1 or 2.
                    if (target != null && Snake.segmentCount > 0) {
                        MainCanvas.showMessage((short) 11, (byte) 0, 0);
                        if (target.kind != 0) {
                            target = Snake.head;
                        }
                        targetIndex = target.ownerIndex;
                        handleEvent(9, ownerIndex, ownerIndex);
                        break;
                    }
                    dx = (attrs[7] & 112) >> 4;
                    if (moveType == 2) {
                        // actionTimer encodes the patrol phase: positive means waiting, 0 means
                        // choose the next leg, and negative means walking to goalX, goalY.
                        if (actionTimer > 0) {
                            actionTimer = (byte) (actionTimer - 1);
                            break;
                        }
                        if (actionTimer == 0) {
                            // Advances the goal by one leg; row {2,6,4,0} runs through directions
                            // 2, 6, 4, 0 and wraps. Only the sign of each step-table entry counts,
                            // so each leg shifts by exactly attrs[10] and attrs[11].
                            byte stepDir = moveSteps[dx][patrolIndex];
                            patrolIndex = (byte) (patrolIndex + 1);
                            if (patrolIndex >= moveSteps[dx].length) {
                                patrolIndex = 0;
                            }
                            if (dirStepX[stepDir] < 0) {
                                goalX = (short) (goalX - attrs[10]);
                            } else if (dirStepX[stepDir] > 0) {
                                goalX = (short) (goalX + attrs[10]);
                            }
                            if (dirStepY[stepDir] < 0) {
                                goalY = (short) (goalY - attrs[11]);
                            } else if (dirStepY[stepDir] > 0) {
                                goalY = (short) (goalY + attrs[11]);
                            }
                            timer = 8;
                            actionTimer = -1;
                            break;
                        }
                        // Within 4 pixels of the goal, the enemy stops and waits 40 ticks before
                        // the next leg.
                        if (isNear(goalX, goalY, 4)) {
                            timer = 8;
                            actionTimer = 40;
                            break;
                        }
                        dirIndex = Game.directionTo(goalX - posX, goalY - posY);
                        timer = 0;
                        break;
                    }
                    if (moveType == 3) {
                        // actionTimer counts up to 51, so a turn from circleOffsets comes once
                        // every 52 ticks; patrolIndex is shared with the patrol route.
                        if (actionTimer > 50) {
                            dirIndex = (byte) (dirIndex + circleOffsets[dx][patrolIndex]);
                            dirIndex = (byte) (dirIndex & 7);
                            patrolIndex = (byte) (patrolIndex + 1);
                            if (patrolIndex >= circleOffsets[dx].length) {
                                patrolIndex = 0;
                            }
                            actionTimer = 0;
                            break;
                        }
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    timer = 8;
                    break;
                case 1:
                    timer = 8;
                    // actionTimer starts at 3 from handleEvent 9, so it drops below zero on the
                    // fourth tick. A message may then show, depending on the kind of the object in
                    // attrs[8], and pursuit begins.
                    dirIndex = Game.directionTo(Game.objects[targetIndex].posX - posX, Game.objects[targetIndex].posY - posY);
                    actionTimer = (byte) (actionTimer - 1);
                    if (actionTimer < 0) {
                        tempValue = attrs[8];
                        if (tempValue >= 0 && isReady()) {
                            tempValue = Game.objects[tempValue].kind;
                            if (tempValue == 3) {
                                MainCanvas.showMessage((short) 9, (byte) 0, 0);
                            } else if (tempValue == 5) {
                                MainCanvas.showMessage((short) 10, (byte) 0, 0);
                            }
                        }
                        state = 3;
                    }
                    break;
                case 2:
                    // Runs one path step toward the point stored on engagement, standing when
                    // findPath returns a negative value, and switches to pursuit within 4 pixels.
                    tempIndex = Game.findPath(this, goalX, goalY, goalZoneA, goalZoneB, true);
                    if (tempIndex < 0) {
                        timer = 8;
                    } else {
                        timer = 28;
                        dirIndex = tempIndex;
                    }
                    if (isNear(goalX, goalY, 4)) {
                        state = 3;
                    }
                    break;
                case 3:
                    pursue();
                    break;
            }
        }
        setPose(timer, dirIndex);
        stepAnimation();
        // Pose code 28 runs and 0 walks, using the per-direction step tables. Any other pose
        // stands, and zero velocity skips move.
        if (timer == 28) {
            velX = runStepX[dirIndex];
            velY = runStepY[dirIndex];
        } else if (timer == 0) {
            velX = walkStepX[dirIndex];
            velY = walkStepY[dirIndex];
        } else {
            velY = 0;
            velX = 0;
        }
        if (velX == 0 && velY == 0) {
            return;
        }
        // Idle and engaged enemies call move with its two flags swapped.
        if (state != 0) {
            move(false, true);
        } else {
            move(true, false);
        }
    }

    public boolean isReady() {
        return health > 0;
    }

    public void paint(Graphics graphics) {
        MainCanvas.drawObject(graphics, this);
        // Dead enemies show only the body.
        if (isReady()) {
            if ((attrs[14] & 16) != 0) {
                poseActor(Game.armourOverlay, this.animId, frameIndex, posX, posY);
                Game.armourOverlay.paint(graphics);
            }
            // At most one status icon, chosen by priority: turning (5), states 1 or 2 (3),
            // moveType 4 (8), bit 256 of attrs[14] (9 in state 3, else 10), a set attrs[8] (6),
            // bit 2 (12). Icons share hudSprite and the Game.iconBase seed, 42 pixels above the
            // feet.
            boolean iconShown = true;
            if (turnTimer > 0) {
                poseActor(Game.hudSprite, 5, Game.iconBase, posX, posY - 42);
            } else if (state == 1 || state == 2) {
                poseActor(Game.hudSprite, 3, Game.iconBase, posX, posY - 42);
            } else if ((attrs[7] & 15) == 4) {
                poseActor(Game.hudSprite, 8, Game.iconBase, posX, posY - 42);
            } else if ((attrs[14] & 256) != 0) {
                if (state == 3) {
                    poseActor(Game.hudSprite, 9, Game.iconBase, posX, posY - 42);
                } else {
                    poseActor(Game.hudSprite, 10, Game.iconBase, posX, posY - 42);
                }
            } else if (attrs[8] >= 0) {
                poseActor(Game.hudSprite, 6, Game.iconBase, posX, posY - 42);
            } else if ((attrs[14] & 2) != 0) {
                poseActor(Game.hudSprite, 12, Game.iconBase, posX, posY - 42);
            } else {
                iconShown = false;
            }
            if (iconShown) {
                Game.hudSprite.paint(graphics);
            }
            // A second icon follows attrs[15]: frame set 0 for 52, -126 and -127, set 1 for 51.
            short stateCode = attrs[15];
            if (stateCode == 52 || stateCode == -126 || stateCode == -127) {
                poseActor(Game.hudSprite, 0, Game.iconBase, posX, posY - 42);
                Game.hudSprite.paint(graphics);
            } else if (stateCode == 51) {
                poseActor(Game.hudSprite, 1, Game.iconBase, posX, posY - 42);
                Game.hudSprite.paint(graphics);
            }
            if (state != 0) {
                // Scales 20 pixels by (health + 3) over (full health + 3): 100 gives 20, 50 gives
                // 20*53/103 = 10, and health 1 gives 80/103 = 0.
                MainCanvas.drawHealthBar(graphics, posX - 10 - Game.scrollX, posY - 40 - Game.scrollY, 20, (20 * (health + 3)) / (kind == 5 ? 203 : 103));
            }
        }
    }

    /**
     * Picks the nearest ready Snake link that scoreTarget accepts, passing the best score so far
     * as the limit so farther ones fail early. Only when none qualify does it return the first
     * accepted activeList entry, without comparing distances. With searchEnabled true, it returns
     * null at once.
     */
    Actor findTarget(boolean searchEnabled) {
        Actor best = null;
        int bestScore = 10000;
        if (!searchEnabled) {
            // Walks the chain through Snake.next, so each link from Snake.head is cast to Snake.
            for (Actor cursor = Snake.head; cursor != null; cursor = ((Snake) cursor).next) {
                if (cursor.isReady()) {
                    int score = scoreTarget(cursor, bestScore, 0);
                    if (score >= 0 && score < bestScore) {
                        bestScore = score;
                        best = cursor;
                    }
                }
            }
            if (best == null) {
                for (int idx = 0; idx < activeList.size(); idx++) {
                    Actor candidate = (Actor) activeList.elementAt(idx);
                    if (scoreTarget(candidate, bestScore, 0) >= 0) {
                        return candidate;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns an approximate distance, or -1 when other is beyond limit or sightRange, outside the
     * view test or hidden. Mode 0 needs Game.inFront to pass for both neighbouring directions, but
     * targets closer than 30 use mode 1 (dirIndex only); mode 2 skips view and line checks. It
     * overwrites the scratch and anchor fields.
     */
    int scoreTarget(Actor other, int limit, int mode) {
        scratchDx = other.posX - posX;
        anchorX = scratchDx > 0 ? scratchDx : -scratchDx;
        scratchDy = other.posY - posY;
        anchorY = scratchDy > 0 ? scratchDy : -scratchDy;
        int minAxis = anchorX > anchorY ? anchorY : anchorX;
        // Octagonal estimate, about max + 5/16 of min: deltas 30 and 40 give 70 - 15 - 7 + 1 = 49,
        // against a true 50.
        int dist = (anchorX + anchorY) - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 4);
        if (limit < dist) {
            return -1;
        }
        if (dist > sightRange) {
            return -1;
        }
        if (dist < 30 && mode == 0) {
            mode = 1;
        }
        if (mode == 0) {
            if (!Game.inFront(dirIndex + 1 & 7, scratchDx, scratchDy)) {
                return -1;
            }
            if (!Game.inFront(dirIndex + 7 & 7, scratchDx, scratchDy)) {
                return -1;
            }
        } else if (mode == 1 && !Game.inFront(dirIndex, scratchDx, scratchDy)) {
            return -1;
        }
        if (mode != 2) {
            // For dirIndex 3 to 5, one line from 16 above this enemy to 16 above other decides.
            // Otherwise other is hidden only when both lines from the feet, to 16 above other and
            // to its feet, are blocked.
            if (dirIndex > 2 && dirIndex < 6) {
                if (Game.lineBlocked(posX, posY - 16, other.posX, other.posY - 16, 6, 55, pairBuffer)) {
                    return -1;
                }
            } else if (Game.lineBlocked(posX, posY, other.posX, other.posY - 16, 6, 55, pairBuffer) && Game.lineBlocked(posX, posY, other.posX, other.posY, 6, 55, pairBuffer)) {
                return -1;
            }
        }
        return dist;
    }

    void pursue() {
        // Logic runs on every second call, so tryShoot's cooldown counts once per two ticks.
        actionTimer = (byte) (actionTimer + 1);
        if (actionTimer < 2) {
            return;
        }
        actionTimer = 0;
        // The object in attrs[8] overrides targetIndex, and Snake.head replaces either when it is
        // missing or its getState() is not 0.
        Actor goal = null;
        boolean chaseStyle = attrs[7] == 1;
        if (targetIndex >= 0) {
            goal = Game.objects[targetIndex];
        }
        tempValue = attrs[8];
        if (tempValue >= 0 && Game.objects[tempValue] != null) {
            goal = Game.objects[tempValue];
        }
        if (goal == null || goal.getState() != 0) {
            goal = Snake.head;
        }
        // Pursuit ends, back in state 0, when no goal in state 0 remains, or, for attrs[7] exactly
        // 1, when the goal is farther than sightRange on either axis.
        boolean lost = false;
        if (goal == null) {
            lost = true;
        } else if (goal.getState() != 0) {
            lost = true;
        } else {
            scratchDx = goal.posX - posX;
            scratchDy = goal.posY - posY;
            anchorX = scratchDx >= 0 ? scratchDx : -scratchDx;
            anchorY = scratchDy >= 0 ? scratchDy : -scratchDy;
            if (chaseStyle && (anchorX > sightRange || anchorY > sightRange)) {
                lost = true;
            }
        }
        if (lost) {
            targetIndex = -1;
            timer = 8;
            state = 0;
            return;
        }
        boolean hit = false;
        int minAxis = anchorX > anchorY ? anchorY : anchorX;
        int dist = (anchorX + anchorY) - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 4);
        // hit means no shot is possible: the line is blocked under mask 63, or the goal is beyond
        // attackRange. The enemy then stands when attrs[7] is 1, and otherwise runs one findPath
        // step toward the goal.
        if (Game.lineBlocked(posX, posY, goal.posX, goal.posY, 6, 63, pairBuffer)) {
            hit = true;
        } else if (goal.kind == 0) {
            sawTarget = true;
        }
        if (dist > attackRange) {
            hit = true;
        }
        if (hit) {
            // Restarts the cooldown high, although tryShoot clamps it down to the weapon's reload
            // time.
            attackCooldown = 40;
            if (chaseStyle) {
                timer = 8;
            } else {
                // Resetting the aim point to its own position gives tryShoot a fresh starting
                // point.
                goalX = posX;
                goalY = posY;
                timer = 28;
                byte pathIdx = Game.findPath(this, goal.posX, goal.posY, goal.zoneA, goal.zoneB, false);
                if (pathIdx < 0) {
                    timer = 8;
                } else {
                    dirIndex = pathIdx;
                }
                System.out.println(goal.kind + "   " + goal.ownerIndex + "  " + dirIndex);
            }
        } else {
            tryShoot(goal);
        }
    }

    public void handleEvent(int id, int senderIndex, int extra) {
        switch (id) {
            // A dead enemy passes event 1 on through dispatchEvent; a live one leaves it to the
            // base handler.
            case 1:
                if (!isReady()) {
                    dispatchEvent(1, senderIndex);
                    return;
                }
                break;
            // Rejoins the active list and grid and shows effect 6 when off screen with no attrs[8]
            // link. It then falls through to engage like event 3, but unlike event 3 still reaches
            // the base handler.
            case 5:
                addToList();
                linkToGrid();
                if (attrs[8] < 0) {
                    if (!Game.overlaps(Game.viewRect, getBounds())) {
                        Game.spawnEffect(posX, posY, 6);
                    }
                }
            case 3:
                handleEvent(9, ownerIndex, ownerIndex);
                break;
            case 9:
                // Only a live, idle enemy engages, with Snake.head as the default target; any
                // other just passes the event on.
                if (isReady() && state == 0) {
                    addToList();
                    linkToGrid();
                    if (targetIndex < 0) {
                        targetIndex = Snake.head.ownerIndex;
                    }
                    // With attrs[15] at 51, it walks to the point in attrs[12], attrs[13], using
                    // zones from Game.zonesAt for findPath, and starts the 60-tick countdown.
                    // Otherwise it faces its target for a few ticks.
                    if (attrs[15] == 51) {
                        state = 2;
                        alarmTimer = 60;
                        attrs[15] = -126;
                        goalX = attrs[12];
                        goalY = attrs[13];
                        byte[] zones = Game.zonesAt(goalX, goalY, -1, -1);
                        goalZoneA = zones[0];
                        goalZoneB = zones[1];
                    } else {
                        state = 1;
                        actionTimer = 3;
                    }
                    // 35 decodes as moveType 3 with row 2, so after pursuit ends the enemy turns
                    // in place by circleOffsets[2], and pursue does not treat it as attrs[7] == 1.
                    attrs[7] = 35;
                    attackCooldown = 40;
                }
                // Event 9 is passed on here and never reaches the base handler.
                dispatchEvent(id, senderIndex);
                return;
        }
        if (id != 3) {
            super.handleEvent(id, senderIndex, extra);
        }
    }

    public void takeHit(Actor source, int flagsIn) {
        if (!isReady()) {
            return;
        }
        byte prevState = this.state;
        // Each hit provokes the enemy toward its source, or toward Snake.head when the source is
        // not kind 0, unless flag 512 is set while attrs[15] is nonzero.
        if ((flagsIn & 512) == 0 || attrs[15] == 0) {
            if (source.kind == 0) {
                targetIndex = source.ownerIndex;
            } else {
                targetIndex = Snake.head.ownerIndex;
            }
            handleEvent(9, ownerIndex, ownerIndex);
        }
        // Flag 1024 only starts the 100-tick turning spell and deals no damage.
        if ((flagsIn & 1024) != 0) {
            turnTimer = 100;
            return;
        }
        // Bit 256 of attrs[14] gives a one-off return shot, then -257 clears that bit.
        if ((attrs[14] & 256) != 0) {
            fireAt(dirIndex, posX, posY, (short) -1, (byte) 2, true);
            attrs[14] = (short) (attrs[14] & -257);
        }
        // The low byte of flagsIn is the damage; bits 8 to 14 (mask 32512) mark special hits whose
        // damage is applied unchanged.
        int damage = flagsIn & 255;
        if (damage == 0) {
            return;
        }
        boolean armored = (attrs[14] & 16) != 0;
        // Plain hits double against an idle enemy and quarter against armour, never below 1: 25
        // becomes 50 idle, 12 idle and armoured, and 6 engaged and armoured.
        if ((flagsIn & 32512) == 0) {
            if (prevState == 0) {
                damage <<= 1;
            }
            if (armored) {
                damage >>= 2;
            }
            if (damage < 1) {
                damage = 1;
            }
        }
        // Flag 512 dashes the enemy 16 away from the source.
        if ((flagsIn & 512) != 0) {
            tempIndex = Game.directionTo(posX - source.posX, posY - source.posY);
            dash(tempIndex, 16);
        }
        health = (short) (health - damage);
        // On death it updates counters, marks the area, and resets attrs[15] if walking to the
        // point. It stores a death pose code for tick state 64: -120 or -124 with flag 512,
        // otherwise -112 or -116, with the armoured code first in each pair.
        if (!isReady()) {
            enemiesLeft--;
            Game.stats[2]++;
            Game.markArea(posX, posY, posX, posY, 8, true);
            if (state == 2) {
                attrs[15] = 0;
            }
            state = 64;
            if ((flagsIn & 256) != 0) {
                Game.stats[4]++;
                if (armored) {
                    Game.stats[7]++;
                }
            }
            if ((flagsIn & 512) != 0) {
                Game.stats[3]++;
                if (armored) {
                    Game.stats[6]++;
                    auxState = -120;
                } else {
                    auxState = -124;
                }
            } else if (armored) {
                Game.stats[5]++;
                auxState = -112;
            } else {
                auxState = -116;
            }
            activeList.addElement(this);
            System.out.println("Add there 2");
            return;
        }
        // Armoured enemies with attrs[6] above 25 take damage without flinching; others play pose
        // 40, which tick holds until it ends.
        if (armored && attrs[6] > 25) {
            return;
        }
        animDone = false;
        auxState = 40;
    }

    /**
     * Chooses a weapon from attrs[14], counts the cooldown down and fires below zero, returning
     * true while firing or mid-attack and false while waiting. For the aimed weapon (bit 2), the
     * waiting branch walks an aim point in goalX, goalY toward the target and records it in the
     * shared arrays.
     */
    boolean tryShoot(Actor target) {
        tempValue = attrs[14];
        int reach;
        int damageBase;
        int reloadTime;
        int shotKind;
        // Bit 256 or 4 is a one-off close shot (pose 8, reload 20) whose bits are cleared at once;
        // bit 2 is pose 16, 100 damage, reload 40; bit 16 is pose 16, 100 damage, reload 12;
        // otherwise 25 damage, reload 5. All damage values stay below 256, so they carry no flag
        // bits.
        if ((tempValue & 260) != 0) {
            reach = 8;
            damageBase = 200;
            reloadTime = 20;
            shotKind = 2;
            attackCooldown = 0;
            attrs[14] = (short) (attrs[14] & -261);
        } else if ((tempValue & 2) != 0) {
            reach = 16;
            damageBase = 100;
            reloadTime = 40;
            shotKind = 1;
        } else if ((tempValue & 16) != 0) {
            reach = 16;
            damageBase = 100;
            reloadTime = 12;
            shotKind = 5;
        } else {
            reach = 16;
            damageBase = 25;
            reloadTime = 5;
            shotKind = 0;
        }
        attackCooldown = (byte) (attackCooldown - 1);
        // While the attack pose is still animating, the shot counts as in progress; the cooldown
        // has already dropped by one.
        if (timer == reach && !animDone) {
            return true;
        }
        dirIndex = Game.directionTo(target.posX - posX, target.posY - posY);
        // After a shot, the basic weapon counts 4, 3, 2, 1, 0, -1 and fires on the sixth call, 12
        // ticks apart under pursue.
        if (attackCooldown > reloadTime) {
            attackCooldown = (byte) reloadTime;
        }
        if (attackCooldown < 0) {
            timer = (byte) reach;
            // Tests the attrs[14] value read before its bits were cleared.
            if (shotKind == 2) {
                if ((tempValue & 256) != 0) {
                    fireAt(dirIndex, posX, posY, (short) -1, (byte) 2, true);
                }
            } else if (shotKind == 0) {
                // shotIndex is shared, so the one-in-three pattern runs across enemies. A miss
                // still sends a zero-damage hit to targets not of kind 0, which provokes them.
                if (shotPattern[shotIndex++] != 0) {
                    target.takeHit(this, damageBase);
                } else if (target.kind != 0) {
                    target.takeHit(this, 0);
                }
                if (Game.soundFlag != 0) {
                }
                MainCanvas.playMidi(5, 1, true);
                if (shotIndex >= shotPattern.length) {
                    shotIndex = 0;
                }
            } else {
                target.takeHit(this, damageBase);
                if (Game.soundFlag != 0) {
                }
                MainCanvas.playMidi(5, 1, true);
            }
            // Firing resets the aim point to the enemy's own position for the next aimed sequence.
            attackCooldown = (byte) reloadTime;
            goalX = posX;
            goalY = posY;
            return true;
        }
        timer = 8;
        // Aimed weapon only, while cooldown is under 30 and fewer than six markers exist. The aim
        // point moves half way toward the target per axis, and halves above 8 jump to 15: 40 right
        // and 6 down moves it by 15 and 3. Beyond 20 away, +1 cancels this call's countdown.
        if (shotKind == 1 && attackCooldown < 30 && aimCount < 6) {
            scratchDx = target.posX - goalX;
            scratchDy = target.posY - goalY;
            if (scratchDx != 0 || scratchDy != 0) {
                anchorX = scratchDx < 0 ? -scratchDx : scratchDx;
                anchorY = scratchDy < 0 ? -scratchDy : scratchDy;
                int span = anchorX < anchorY ? anchorY : anchorX;
                if (span > 20) {
                    attackCooldown = (byte) (attackCooldown + 1);
                }
                if (anchorX > 1) {
                    anchorX >>= 1;
                }
                if (anchorY > 1) {
                    anchorY >>= 1;
                }
                if (anchorX > 8) {
                    anchorX = 15;
                }
                if (anchorY > 8) {
                    anchorY = 15;
                }
                if (scratchDx < 0) {
                    scratchDx = -anchorX;
                } else {
                    scratchDx = anchorX;
                }
                if (scratchDy < 0) {
                    scratchDy = -anchorY;
                } else {
                    scratchDy = anchorY;
                }
                goalX = (short) (goalX + scratchDx);
                goalY = (short) (goalY + scratchDy);
            }
            aimXs[aimCount] = goalX;
            aimYs[aimCount] = (short) (goalY - 16);
            // With more than 12 to wait and a moving target over 20 away, the wait grows by 1 when
            // headings differ by other than 0 or 4, by 2 for odd differences, and by 1 more beyond
            // 80; facing 0 against heading 3 gives +2.
            if (attackCooldown > 12) {
                scratchDx = target.posX - posX;
                scratchDy = target.posY - posY;
                anchorX = scratchDx < 0 ? -scratchDx : scratchDx;
                anchorY = scratchDy < 0 ? -scratchDy : scratchDy;
                int span = anchorX < anchorY ? anchorY : anchorX;
                if (span > 20 && (target.velX != 0 || target.velY != 0)) {
                    byte dirBits = (byte) ((target.dirIndex - dirIndex + 8) & 7);
                    if ((dirBits & 3) != 0) {
                        attackCooldown = (byte) (attackCooldown + 1);
                        if ((dirBits & 1) != 0) {
                            attackCooldown = (byte) (attackCooldown + 1);
                        }
                    }
                    if (span > 80) {
                        attackCooldown = (byte) (attackCooldown + 1);
                    }
                }
            }
            // Capped at 30 and stored as the marker radius, so the recorded radius falls as the
            // shot nears.
            if (attackCooldown > 30) {
                attackCooldown = 30;
            }
            aimRadii[aimCount] = attackCooldown;
            aimCount++;
        }
        return false;
    }

    /**
     * Sets actor's frame from frameTable[animSet][set], using seed modulo the row length as the
     * slot, and moves the actor to x, y; paint reuses one shared actor per sprite this way.
     * Negative seeds are first raised by 575769600 so the slot is non-negative for seeds down to
     * minus that value.
     */
    public static void poseActor(Actor actor, int set, int seed, int x, int y) {
        if (seed < 0) {
            seed += 575769600;
        }
        int slot = seed % frameTable[actor.animSet][set].length;
        actor.frame = frameTable[actor.animSet][set][slot];
        actor.posX = (short) x;
        actor.posY = (short) y;
    }
}
