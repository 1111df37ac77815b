/*
 * Models a scene actor. It loads its placement, flags, collision boxes and parameters from a
 * record, plays frame-timed animations from an AnimationBank, moves by velocity and draws itself
 * relative to a camera. think() chooses behaviour from flag bits: the leader reads keys and
 * resolves tile collisions, while other actors act as patrolling enemies that start battles,
 * chests, pickups, text spots, tap spots or scene exits. update() applies velocity and screen
 * culling, or for followers replays the target's recent states through a two-slot history.
 * initFlags() reads fields that load() fills, so it comes after load(). Contacts are reported to
 * the world by writing the actors' group, index and animation into its slots and running a
 * numbered trigger. The static fields phase, chestCount and explosion are shared by all sprites.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class AnimSprite {
   /**
    * The scene this sprite belongs to. Triggers, slots, stage tiles, camera and the leader are all
    * reached through it. Only the HintDialog constructor and copyOf set it.
    */
   public HintDialog world;
   public short actorIndex;   // index in the scene's actors
   public short group;        // 图组号
   public AnimationBank animation;
   public int animIndex;      // 动画编号
   public int prevAnimIndex;  // 上次动作编号
   public int frameIndex; // 帧序号（在当前动作中的位置）
   public int frameId;            // 图帧编号
   public int frameTicks;         // 当前帧已显示的刷屏次数
   /**
    * When false, advanceFrame holds the last frame after the animation ends instead of wrapping to
    * frame 0.
    */
   public boolean looping = true;   // 是否循环播放
   public boolean finished;         // 是否结束
   public int drawSlot;               // slot in the scene's layerIndices
   /**
    * The values used here are 0, 2, 4 and 6, set from collision tiles, and 8, set by toggleMode.
    * Mode 8 skips tile collision, and hit tests with ignoreMode false need equal modes.
    */
   public int mode;                 // 行走模式
   /**
    * Bits loaded from the record. Bits 0-3, 6 and 7 are copied into their own fields at load, and
    * setFlag and getFlag then use those fields. Other bits used here are 5 party member, 8 actor
    * contact and end trigger, 10 move to target, 11 patrol, 12 chest, 13 text, 14 hint icon, 15
    * tap, 16 show while touched, 17 pickup and 19 scene change.
    */
   public int flags;                // flag bits
   public boolean flipX;
   public boolean flipY;
   public boolean visible = true;
   /**
    * Clearing it through setActive fires trigger 11. collectItem and reset write it directly, so
    * no trigger runs there.
    */
   public boolean active;
   /**
    * When set, advanceFrame calls setActive(false) each time the current animation runs past its
    * last frame.
    */
   public boolean deactivateAtEnd;
   /**
    * update recomputes it for sprites that are not following. A follower in phase 0 uses it to
    * decide whether to snap back onto its target.
    */
   public boolean onScreen = true;
   /**
    * The position is in screen pixels: draw ignores the camera, and update tests only against the
    * view size.
    */
   public boolean screenFixed = false;
   /**
    * Four shorts holding left, top, right and bottom as offsets from posX and posY. load turns the
    * stored width and height into right and bottom edges. attackBox uses the same layout.
    */
   public short[] hitBox = new short[0];
   public short[] attackBox = new short[0];
   /**
    * Per-actor arguments whose meaning depends on the flag behaviour. The array starts empty, so
    * getParam returns -1 before load.
    */
   public short[] params = new short[0];
   /**
    * Explosion countdown, where -1 means no effect. draw shows explosion frame effectTimer / 2 and
    * counts down, and hides the sprite itself while the value is 8 or more.
    */
   public int effectTimer = -1;

   /**
    * Shared by every sprite for the draw overlay. It is built through the bank constructor, so it
    * is itself inactive and hidden.
    */
   public static AnimSprite explosion = new AnimSprite("baozha", 0, true);  // 爆炸效果动画
   public static int phase = 0;   // 跟随状态：0 记录并回放，1 仅记录，2 与目标重合
   /**
    * When this is non-null, update runs followStep instead of velocity movement. setFollowTarget
    * sets it.
    */
   public AnimSprite followTarget = null;
   public int[][] history = null; // 目标的历史状态，双缓冲交替
   /**
    * The slot most recently filled with the target's state, 0 or 1.
    */
   private int historyWrite = 0;
   /**
    * The slot the follower copies from next, 0 or 1.
    */
   private int historyRead = 0;
   /**
    * The number of filled slots. Below 2 the follower only records and does not move.
    */
   private int historyCount = 0;

   // 位置与移动
   public int posX;
   public int posY;
   public int prevX;          // 上次位置
   public int prevY;          // 上次位置
   public int targetX;        // 目标位置
   public int targetY;        // 目标位置
   /**
    * Pixels per tick: 8 for party members, 2 for patrolling enemies and 6 for pursuing ones. It is
    * also the budget for corner sliding in resolveTileCollision.
    */
   public int speed;          // 移动速度
   /**
    * update adds it to posX once per call. Input, patrol and chase code set it, and tile collision
    * reads its sign.
    */
   public int velX;
   public int velY;

   // 巡逻/追击 AI（flags & 0x800）
   private int idleTicks = 0;           // 冷却计数（到 300 恢复）
   private int rangeMinX, rangeMinY;    // 巡逻范围下界
   private int rangeMaxX, rangeMaxY;    // 巡逻范围上界
   private boolean pursuing = true;  // 是否处于追击状态
   private boolean patrolsHorizontally = true; // true 时水平巡逻

   public static boolean pendingDisplay = false;
   // 宝箱计数（flags & 0x1000）
   public static int chestCount = 0;

   /**
    * Leaves every field at its default. copyOf uses it and then fills the fields itself.
    */
   public AnimSprite() {
   }

   /**
    * Builds a sprite around a bank loaded with these arguments, then makes it inactive and hidden.
    * It is drawn only after something turns it on.
    */
   public AnimSprite(String bankName, int index, boolean flag) {
      try {
         this.animation = new AnimationBank(bankName, index, flag);
      } catch (Exception e) {
      }

      this.active = false;
      this.visible = false;
   }

   public AnimSprite(HintDialog world) {
      this.world = world;
   }

   /**
    * Reads one actor record. The leading short is the record's byte length. The fixed fields after
    * it take 28 bytes: three bytes, an int, one skipped byte, two position shorts and eight box
    * shorts.
    */
   public void load(DataInputStream stream) throws IOException {
      // Every byte past the 28 fixed ones belongs to a short parameter, so a length of 34 gives
      // (34 - 28) / 2 = 3 params.
      int paramCount = (stream.readShort() - 28) / 2;
      this.group = (short)stream.readUnsignedByte();
      this.animIndex = stream.readUnsignedByte();
      // Read signed, unlike group and animIndex.
      this.drawSlot = stream.readByte();
      this.flags = stream.readInt();
      // Only bits 0-3, 6 and 7 are unpacked into fields. The rest stay in flags for getFlag and
      // think.
      this.flipX = (this.flags & 1) != 0;
      this.flipY = (this.flags & 2) != 0;
      this.active = (this.flags & 4) != 0;
      this.visible = (this.flags & 8) != 0;
      this.deactivateAtEnd = (this.flags & 0x40) != 0;
      this.screenFixed = (this.flags & 128) != 0;
      stream.skipBytes(1);
      this.posX = stream.readShort();
      this.posY = stream.readShort();
      // The record holds x, y, width and height. The right and bottom entries are rebuilt as
      // edges, so x = -8 with width 16 stores right = 8.
      this.hitBox = new short[4];
      this.hitBox[0] = stream.readShort();
      this.hitBox[1] = stream.readShort();
      this.hitBox[2] = stream.readShort();
      this.hitBox[2] = (short)(this.hitBox[0] + this.hitBox[2]);
      this.hitBox[3] = stream.readShort();
      this.hitBox[3] = (short)(this.hitBox[1] + this.hitBox[3]);
      // The attack box gets the same width-to-edge conversion.
      this.attackBox = new short[4];
      this.attackBox[0] = stream.readShort();
      this.attackBox[1] = stream.readShort();
      this.attackBox[2] = stream.readShort();
      this.attackBox[2] = (short)(this.attackBox[0] + this.attackBox[2]);
      this.attackBox[3] = stream.readShort();
      this.attackBox[3] = (short)(this.attackBox[1] + this.attackBox[3]);
      // With no extra bytes, params keeps its empty array.
      if (paramCount != 0) {
         this.params = new short[paramCount];

         for (int i = 0; i < paramCount; i++) {
            this.params[i] = stream.readShort();
         }
      }
   }

   /**
    * Returns a field copy made by copyOf. See copyOf for what it leaves out.
    */
   public AnimSprite duplicate() {
      return this.copyOf(this);
   }

   /**
    * Builds a new sprite from other; this is not used. actorIndex, speed, targets, follow and patrol
    * state are not copied and start at their defaults. The animation bank is shared, not copied,
    * so release() on one calls dispose() on the bank the other still holds.
    */
   public AnimSprite copyOf(AnimSprite other) {
      AnimSprite copy = new AnimSprite();
      copy.world = other.world;
      copy.group = other.group;
      copy.animation = other.animation;
      copy.animIndex = other.animIndex;
      copy.prevAnimIndex = other.prevAnimIndex;
      copy.frameIndex = other.frameIndex;
      copy.frameId = other.frameId;
      copy.frameTicks = other.frameTicks;
      copy.looping = other.looping;
      copy.finished = other.finished;
      copy.drawSlot = other.drawSlot;
      copy.mode = other.mode;
      copy.flags = other.flags;
      copy.flipX = other.flipX;
      copy.flipY = other.flipY;
      copy.visible = other.visible;
      copy.active = other.active;
      copy.onScreen = other.onScreen;
      copy.deactivateAtEnd = other.deactivateAtEnd;
      copy.screenFixed = other.screenFixed;
      copy.posX = other.posX;
      copy.posY = other.posY;
      copy.velX = other.velX;
      copy.velY = other.velY;
      copy.hitBox = new short[other.hitBox.length];
      System.arraycopy(other.hitBox, 0, copy.hitBox, 0, other.hitBox.length);
      copy.attackBox = new short[other.attackBox.length];
      System.arraycopy(other.attackBox, 0, copy.attackBox, 0, other.attackBox.length);
      copy.params = new short[other.params.length];
      System.arraycopy(other.params, 0, copy.params, 0, other.params.length);
      return copy;
   }

   /**
    * Disposes the bank and drops the box and parameter arrays. Methods that later read these
    * fields find null.
    */
   public void release() {
      if (this.animation != null) {
         this.animation.dispose();
         this.animation = null;
      }

      this.hitBox = null;
      this.attackBox = null;
      this.params = null;
   }

   /**
    * Indices 0, 1, 2, 3, 6 and 7 go to their own fields, with 2 and 3 going through setActive and
    * setVisible so triggers run. Any other index sets or clears that bit of flags. The flags bits
    * for the dedicated indices are not touched, so flags can disagree with those fields after a
    * change.
    */
   public void setFlag(int index, boolean val) {
      if (index == 0) {
         this.flipX = val;
      } else if (index == 1) {
         this.flipY = val;
      } else if (index == 2) {
         this.setActive(val);
      } else if (index == 3) {
         this.setVisible(val);
      } else if (index == 6) {
         this.deactivateAtEnd = val;
      } else if (index == 7) {
         this.screenFixed = val;
      } else if (val) {
         // For example, index 10 sets bit 1024, which update treats as a move-to-target order.
         this.flags |= 1 << index;
      } else {
         this.flags &= ~(1 << index);
      }
   }

   /**
    * Mirrors setFlag: it reads the dedicated fields for indices 0-3, 6 and 7, and the flags bit
    * for every other index.
    */
   public boolean getFlag(int index) {
      if (index == 0) {
         return this.flipX;
      } else if (index == 1) {
         return this.flipY;
      } else if (index == 2) {
         return this.active;
      } else if (index == 3) {
         return this.visible;
      } else if (index == 6) {
         return this.deactivateAtEnd;
      } else {
         return index == 7 ? this.screenFixed : (this.flags & 1 << index) != 0;
      }
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
      // Hiding fills the world slots but runs no trigger.
      if (!visible && Battle.currentSession == null && Game.hintDialog.running) {
         this.world.slotA = this.group;
         this.world.slotB = this.actorIndex;
         this.world.slotC = this.animIndex;
      }
   }

   /**
    * Trigger 11 runs only on deactivation, outside a battle and while the hint dialog runs. The
    * world slots name this sprite for the trigger.
    */
   public void setActive(boolean active) {
      this.active = active;
      if (!active && Battle.currentSession == null && Game.hintDialog.running) {
         this.world.slotA = this.group;
         this.world.slotB = this.actorIndex;
         this.world.slotC = this.animIndex;
         this.world.runTriggers(11);
      }
   }

   /**
    * An index past the end is ignored. The value is truncated to a short, so 70000 is stored as
    * 4464.
    */
   public void setParam(int index, int newval) {
      if (index >= this.params.length) {
         return;
      }
      this.params[index] = (short)newval;
   }

   /**
    * Returns -1 for an index past the end, so a missing param looks the same as a stored -1.
    */
   public short getParam(int index) {
      return index >= this.params.length ? -1 : this.params[index];
   }

   /**
    * Does nothing when the animation is unchanged and restart is false. Otherwise it keeps the old
    * index and wraps a non-negative index into the bank, so 18 with 16 animations becomes 2. It
    * then resets frame position, ticks and finished. A negative index is stored as is, and frameId
    * is left alone.
    */
   public void setAnimation(int anim, boolean restart) {
      if (restart || this.animIndex != anim) {
         this.prevAnimIndex = this.animIndex;
         this.animIndex = anim;
         this.frameIndex = 0;
         if (this.animIndex >= 0) {
            this.animIndex %= this.animation.frames.length;
            this.frameId = this.animation.frames[this.animIndex][0] & 1023;
         }

         this.frameTicks = 0;
         this.finished = false;
      }
   }

   /**
    * Wraps val by the current animation's frame count, so 6 in a 4-frame animation becomes frame
    * 2, and restarts that frame's tick count. animIndex must already point at a valid animation.
    */
   public void setFrame(int val) {
      val %= this.animation.frames[this.animIndex].length;
      this.frameIndex = val;
      this.frameId = this.animation.frames[this.animIndex][val] & 1023;
      this.frameTicks = 0;
   }

   /**
    * Restarts anim even if it is already playing, then jumps to frame val.
    */
   public void playAnimation(int anim, int val) {
      this.setAnimation(anim, true);
      this.setFrame(val);
   }

   // 推进动画帧
   //   编码：高 6 位=持续的刷新次数, 低 10 位=图帧号
   public void advanceFrame() {
      // Ticks count up even without a bank, but frames advance only when a bank is present and
      // frameIndex is in range.
      this.frameTicks++;
      if (this.animation != null && this.frameIndex < this.animation.frames[this.animIndex].length) {
         // The duration is the top 6 of 16 bits, so an entry 0x0C05 shows image 5 for 3 ticks. A
         // duration of 0 advances on every call, because frameTicks is at least 1 here.
         if (this.frameTicks >= (this.animation.frames[this.animIndex][this.frameIndex] & '\uffff') >> 10) {
            this.frameIndex++;
            // Past the last frame, finished is set, flag bit 256 runs trigger 9, and a deactivateAtEnd
            // sprite deactivates through setActive, which runs trigger 11.
            if (this.frameIndex >= this.animation.frames[this.animIndex].length) {
               this.finished = true;
               if ((this.flags & 256) != 0 && Battle.currentSession == null && Game.hintDialog.running) {
                  this.world.slotA = this.group;
                  this.world.slotB = this.actorIndex;
                  this.world.slotC = this.animIndex;
                  this.world.runTriggers(9);
               }

               // deactivateAtEnd applies to looping animations too, so a looping sprite still
               // switches itself off after its first full pass.
               if (this.deactivateAtEnd && this.finished) {
                  this.setActive(false);
               }

               // A looping animation wraps to frame 0. Otherwise the index steps back to the last
               // frame, so finished stays true, and each later pass through this block fires
               // trigger 9 and deactivation again.
               if (this.looping) {
                  this.frameIndex = 0;
               } else {
                  this.frameIndex--;
               }
            }

            // Reads the image for whichever frame is now current, including a wrapped or held
            // frame.
            this.frameId = this.animation.frames[this.animIndex][this.frameIndex] & 1023;
            this.frameTicks = 0;
         }
      }
   }

   // 当前动作的总持续时间（刷新次数）
   public int totalDuration() {
      // Sums the 6-bit durations of every frame in the current animation, so frames of 3, 3 and 4
      // ticks give 10.
      int total = 0;

      for (int i = 0; i < this.animation.frames[this.animIndex].length; i++) {
         total += (this.animation.frames[this.animIndex][i] & '\uffff') >> 10;
      }

      return total;
   }

   /**
    * The box edges come from the bank for each animation and are offsets from posX and posY.
    * hitBox, by contrast, belongs to the sprite.
    */
   public int getBoxLeft() {
      return this.animation.boxLeft[this.animIndex];
   }

   public int getBoxRight() {
      return this.animation.boxRight[this.animIndex];
   }

   public int getBoxTop() {
      return this.animation.boxTop[this.animIndex];
   }

   public int getBoxBottom() {
      return this.animation.boxBottom[this.animIndex];
   }

   public void draw(Graphics graphics, int cameraX, int cameraY) {
      // Screen-fixed sprites are drawn at posX and posY as given. All others are shifted by the
      // camera.
      int x = this.posX;
      int y = this.posY;
      if (!this.screenFixed) {
         x = this.posX - cameraX;
         y = this.posY - cameraY;
      }

      // While effectTimer is 8 or more, only the explosion shows. From 7 down to 0, the sprite and
      // the explosion draw together, using explosion frames 3 down to 0.
      if (this.effectTimer < 8) {
         this.animation.drawFrame(graphics, x, y, this.flipX, this.flipY, this.frameId);
      }

      if (this.effectTimer >= 0) {
         explosion.animation.drawFrame(graphics, x, y, false, false, this.effectTimer / 2);
         // Counts down once per draw, so the effect lasts effectTimer + 1 draws and ends at -1.
         this.effectTimer--;
      }
   }

   /**
    * Redraws the tile runs of layer layerIndex that cover the sprite's animation box and reach
    * down to or below posY, painting the scenery in front of the sprite's feet over it. For each
    * such tile, every later image layer of type 0 that overlaps the tile cell is redrawn too,
    * which keeps the layer order.
    */
   public void drawTiles(int layerIndex, Graphics graphics) {
      int left = this.posX + this.getBoxLeft();
      int right = this.posX + this.getBoxRight();
      int top = this.posY + this.getBoxTop();
      int bottom = this.posY + this.getBoxBottom();
      // Integer division maps pixel edges to cells. Clamping keeps the scan inside the map when
      // the box sticks out past an edge.
      int leftCol = left / this.world.stage.tileWidth;
      int topRow = top / this.world.stage.tileHeight;
      int rightCol = right / this.world.stage.tileWidth;
      int bottomRow = bottom / this.world.stage.tileHeight;
      int colFrom = GameUtil.clamp(leftCol, 0, this.world.stage.cols - 1);
      int colTo = GameUtil.clamp(rightCol, 0, this.world.stage.cols - 1);
      int rowFrom = GameUtil.clamp(topRow, 0, this.world.stage.rows - 1);
      int rowTo = GameUtil.clamp(bottomRow, 0, this.world.stage.rows - 1);

      for (int col = colFrom; col <= colTo; col++) {
         for (int row = rowFrom; row <= rowTo; row++) {
            int index = row * this.world.stage.cols + col;
            // Cells beyond the layer's data are skipped.
            if (index <= this.world.stage.layers[layerIndex].tileData.length - 1) {
               short tile = this.world.stage.layers[layerIndex].tileData[index];
               if (tile != -1) {
                  int done = 0;
                  // The walk stops with endRow at the first empty row below the run, or at rows. A
                  // run covering rows 3 and 4 with row 5 empty gives endRow 5, so the run's bottom
                  // lies at 5 * tileHeight pixels.
                  int endRow = row;

                  // 向下找到该列连续图块的末行
                  while (done == 0) {
                     if (this.world.stage.layers[layerIndex].tileData[index] == -1) {
                        done = 1;
                     } else if (++endRow >= this.world.stage.rows) {
                        done = 1;
                     }

                     index += this.world.stage.cols;
                  }

                  // Only runs whose bottom is at or below the sprite's y stand in front of it. A
                  // run that ends above posY stays behind the sprite.
                  if (endRow * this.world.stage.tileHeight >= this.posY) {
                     this.world.stage
                        .layers[layerIndex]
                        .drawTile(
                           graphics,
                           col * this.world.stage.tileWidth - this.world.stage.offsetX,
                           row * this.world.stage.tileHeight - this.world.stage.offsetY,
                           tile
                        );

                     // Later image layers of type 0 that overlap this cell are redrawn whole, so
                     // they keep covering the redrawn tile.
                     for (int other = layerIndex; other < this.world.stage.layerCount; other++) {
                        int layerX = this.world.stage.layers[other].x;
                        int layerY = this.world.stage.layers[other].y;
                        if (this.world.stage.layers[other].image != null && this.world.stage.layers[other].layerType == 0) {
                           int width = this.world.stage.layers[other].image.getWidth();
                           int height = this.world.stage.layers[other].image.getHeight();
                           if (GameUtil.rectsOverlap(
                              col * this.world.stage.tileWidth,
                              row * this.world.stage.tileHeight,
                              col * this.world.stage.tileWidth + this.world.stage.tileWidth,
                              row * this.world.stage.tileHeight + this.world.stage.tileHeight,
                              layerX,
                              layerY,
                              layerX + width,
                              layerY + height
                           )) {
                              this.world.stage.drawLayer(graphics, other);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // Redraws the given layer clipped to the sprite box when the layer overlaps it.
   public void drawTileLayer(int layerIndex, Graphics graphics) {
      int left = this.posX + this.getBoxLeft();
      int right = this.posX + this.getBoxRight();
      int top = this.posY + this.getBoxTop();
      int bottom = this.posY + this.getBoxBottom();
      int layerX = this.world.stage.layers[layerIndex].x;
      int layerY = this.world.stage.layers[layerIndex].y;
      int width = this.world.stage.layers[layerIndex].image.getWidth();
      int height = this.world.stage.layers[layerIndex].image.getHeight();
      // The layer must overlap the box and extend below posY, which puts it in front of the
      // sprite's feet.
      if (GameUtil.rectsOverlap(left, top, right, bottom, layerX, layerY, layerX + width, layerY + height) && layerY + height > this.posY) {
         // The clip is set to the box in screen coordinates before the whole layer is drawn, so
         // only the part over the sprite changes.
         graphics.setClip(left - this.world.stage.offsetX, top - this.world.stage.offsetY, right - left, bottom - top);
         graphics.clipRect(left - this.world.stage.offsetX, top - this.world.stage.offsetY, right - left, bottom - top);
         this.world.stage.drawLayer(graphics, layerIndex);
         // Restores a full 240 by 320 clip afterwards.
         Display2.setClip(graphics, 0, 0, 240, 320);
      }
   }

   /**
    * Draws with no camera shift, then advances one tick, so each call shows the current frame
    * before stepping.
    */
   public void render(Graphics graphics) {
      this.draw(graphics, 0, 0);
      this.advanceFrame();
   }

   // 建立跟随状态
   //   history 记录目标之前的状态，两个槽交替使用
   public void setFollowTarget(AnimSprite target) {
      // Slot 0 receives the target's current state, and the follower is placed on the target.
      // historyCount 1 makes the next recordHistory fill slot 1 before any replay starts. The
      // animation is stored modulo 8, which drops the mode-8 offset of 8.
      this.followTarget = target;
      this.history = new int[2][6];
      this.history[0][0] = target.posX;
      this.history[0][1] = target.posY;
      this.history[0][2] = target.drawSlot;
      this.history[0][3] = target.mode;
      this.history[0][4] = target.animIndex % 8;
      this.history[0][5] = target.looping ? 1 : 0;
      this.looping = target.looping;
      this.drawSlot = target.drawSlot;
      this.mode = target.mode;
      this.posX = target.posX;
      this.posY = target.posY;
      this.historyWrite = 0;
      this.historyCount = 1;
      this.historyRead = 0;
   }

   /**
    * phase is static, so every follower runs the same step. In phase 0 a follower that is hidden
    * or off-screen is first snapped back onto its target and its history is restarted. Phase 1
    * forces visible and records or replays without snapping. Phase 2 clears visible, so the next
    * return to phase 0 always re-snaps.
    */
   private void followStep() {
      switch (phase) {
         case 0:
            if (this.visible && this.onScreen) {
               this.recordHistory();
            } else {
               this.visible = true;
               this.onScreen = true;
               this.setFollowTarget(this.followTarget);
               this.setAnimation(this.followTarget.animIndex % 8, true);
               this.recordHistory();
            }
            break;
         case 1:
            this.visible = true;
            this.recordHistory();
            break;
         case 2:
            // Phase 2 keeps the follower on the target's position. drawSlot and mode are copied only
            // on the first tick, while visible is still set.
            this.posX = this.followTarget.posX;
            this.posY = this.followTarget.posY;
            if (this.visible) {
               this.drawSlot = this.followTarget.drawSlot;
               this.mode = this.followTarget.mode;
               this.visible = false;
            }
            break;
         default:
            break;
      }
   }

   /**
    * The first call after setFollowTarget fills the second slot. After that, each call with a
    * moving target copies the older slot into the follower and overwrites it with the target's
    * current state, so the follower trails two moving steps behind. With slots holding T0 and T1,
    * the next call moves the follower to T0 and stores T2, and the one after moves it to T1 and
    * stores T3.
    */
   private void recordHistory() {
      if (this.historyCount < 2) {
         this.historyWrite = (this.historyWrite + 1) % 2;
         this.history[this.historyWrite][0] = this.followTarget.posX;
         this.history[this.historyWrite][1] = this.followTarget.posY;
         this.history[this.historyWrite][2] = this.followTarget.drawSlot;
         this.history[this.historyWrite][3] = this.followTarget.mode;
         this.history[this.historyWrite][4] = this.followTarget.animIndex % 8;
         this.history[this.historyWrite][5] = this.followTarget.looping ? 1 : 0;
         this.historyCount++;
      } else {
         this.posX = this.history[this.historyRead][0];
         this.posY = this.history[this.historyRead][1];
         this.drawSlot = this.history[this.historyRead][2];
         this.mode = this.history[this.historyRead][3];
         this.animIndex = this.history[this.historyRead][4];
         this.looping = this.history[this.historyRead][5] == 1;
         this.setAnimation(this.animIndex, false);
         this.velX = this.followTarget.velX;
         this.velY = this.followTarget.velY;
         // While the target stands still, the slots and the read index are kept. The follower
         // keeps replaying the same older state and waits two steps behind.
         if (this.followTarget.velX == 0 && this.followTarget.velY == 0) {
            this.velX = 0;
            this.velY = 0;
         } else {
            this.historyWrite = this.historyRead;
            this.history[this.historyWrite][0] = this.followTarget.posX;
            this.history[this.historyWrite][1] = this.followTarget.posY;
            this.history[this.historyWrite][2] = this.followTarget.drawSlot;
            this.history[this.historyWrite][3] = this.followTarget.mode;
            this.history[this.historyWrite][4] = this.followTarget.animIndex % 8;
            this.history[this.historyWrite][5] = this.followTarget.looping ? 1 : 0;
            this.historyRead = (this.historyRead + 1) % 2;
         }
      }
   }

   /**
    * Followers skip all of this, and followStep places them. Other sprites save their old
    * position, apply velocity and recompute onScreen.
    */
   public void update() {
      if (this.followTarget != null) {
         this.followStep();
      } else {
         this.prevX = this.posX;
         this.prevY = this.posY;
         this.posX = this.posX + this.velX;
         this.posY = this.posY + this.velY;
         if (this == this.world.leader) {
            // The leader is clamped so its hit box stays on the map. With a hitBox left of -8, a
            // right of 7 and a 320-wide map, posX stays in 8..313.
            this.posX = GameUtil.clamp(this.posX, 0 - this.hitBox[0], this.world.mapWidth - this.hitBox[2]);
            this.posY = GameUtil.clamp(this.posY, 0 - this.hitBox[1], this.world.mapHeight - this.hitBox[3]);
         }

         // Bit 10 is a walk-to-target order. An axis within one velocity step snaps to the target,
         // and once both axes match the sprite stops and clears the bit.
         if (this.getFlag(10)) {
            if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
               this.posX = this.targetX;
            }

            if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
               this.posY = this.targetY;
            }

            if (this.posX == this.targetX && this.posY == this.targetY) {
               this.velX = 0;
               this.velY = 0;
               this.setFlag(10, false);
            }
         }

         // Screen-fixed sprites test their hit box against the view. Others test their animation
         // box against the camera rectangle.
         if (this.screenFixed) {
            this.onScreen = this.posX + this.hitBox[2] >= 0
               && this.posX + this.hitBox[0] <= this.world.viewWidth
               && this.posY + this.hitBox[3] >= 0
               && this.posY + this.hitBox[1] <= this.world.viewHeight;
         } else {
            this.onScreen = this.posX + this.getBoxRight() >= this.world.cameraX
               && this.posX + this.getBoxLeft() <= this.world.cameraX + this.world.viewWidth
               && this.posY + this.getBoxBottom() >= this.world.cameraY
               && this.posY + this.getBoxTop() <= this.world.cameraY + this.world.viewHeight;
         }
      }
   }

   // 另一角色的判定框是否与本判定框重叠（ignoreMode 为 false 时还要求行走模式相同）
   public boolean overlapsHitBox(AnimSprite other, boolean ignoreMode) {
      // A null other, such as a missing leader, is never a hit. Both boxes are compared in map
      // coordinates.
      if (other == null) {
         return false;
      } else {
         boolean hit = GameUtil.rectsOverlap(
            this.posX + this.hitBox[0],
            this.posY + this.hitBox[1],
            this.posX + this.hitBox[2],
            this.posY + this.hitBox[3],
            other.posX + other.hitBox[0],
            other.posY + other.hitBox[1],
            other.posX + other.hitBox[2],
            other.posY + other.hitBox[3]
         );
         if (ignoreMode) {
            return hit;
         } else {
            return this.mode == other.mode ? hit : false;
         }
      }
   }

   // 另一角色的判定框是否在本攻击框内（ignoreMode 为 false 时还要求行走模式相同）
   public boolean overlapsAttackBox(AnimSprite other, boolean ignoreMode) {
      // This sprite's attack box is tested against the other's hit box, so the test is one-sided:
      // A reaching B does not mean B reaches A.
      if (other == null) {
         return false;
      } else {
         boolean hit = GameUtil.rectsOverlap(
            this.posX + this.attackBox[0],
            this.posY + this.attackBox[1],
            this.posX + this.attackBox[2],
            this.posY + this.attackBox[3],
            other.posX + other.hitBox[0],
            other.posY + other.hitBox[1],
            other.posX + other.hitBox[2],
            other.posY + other.hitBox[3]
         );
         if (ignoreMode) {
            return hit;
         } else {
            return this.mode == other.mode ? hit : false;
         }
      }
   }

   /**
    * Applies setup from flag bits after load. Bit 5 registers the sprite as party member
    * params[0], with speed 8 and a fixed hit box from -8,-12 to 7,2. Every sprite then runs
    * checkLanding, which sets mode from the tile under it. The patrol, chest and hint-icon setups
    * exclude each other and are checked in that order.
    */
   public void initFlags() {
      if ((this.flags & 32) != 0) {
         this.world.partyMembers[this.params[0]] = this;
         this.speed = 8;
         this.hitBox[0] = -8;
         this.hitBox[1] = -12;
         this.hitBox[2] = 7;
         this.hitBox[3] = 2;
      }

      this.checkLanding();
      // Patrolling enemies start roaming at speed 2 with a random patrol axis and a 64-pixel
      // square attack box, which pursuit later widens.
      if ((this.flags & 2048) != 0) {
         this.speed = 2;
         this.pursuing = false;
         this.pickPatrolDirection();
         this.attackBox[0] = -32;
         this.attackBox[1] = -32;
         this.attackBox[2] = 32;
         this.attackBox[3] = 32;
      } else if ((this.flags & 4096) != 0) {
         // Chest state lives in one bit of flagBits[flagIndex]. The bit number is chestCount at
         // initFlags time, so chest numbering follows the order initFlags is called. historyWrite
         // is reused to hold that bit for openChest.
         this.animIndex = (Game.flagBits[Game.flagIndex] & 1 << chestCount) != 0 ? 1 : 0;
         this.historyWrite = chestCount;
         chestCount++;
      } else if ((this.flags & 16384) != 0) {
         // partnerActor is the icon showHintIcon shows. A sprite with this bit must be initialised
         // before showHintIcon is called on any sprite.
         this.world.partnerActor = this;
         // The icon draws in slot 2 and switches itself off after one pass of its animation, which
         // lets showHintIcon place it again.
         this.world.partnerActor.drawSlot = 2;
         this.deactivateAtEnd = true;
      }
   }

   /**
    * The leader only reads input. Every other sprite reports contacts and then runs the first
    * behaviour whose flag bit is set, checked in this order. A patrolling sprite skips patrol
    * while GameUi.isBusy and falls through to the later checks.
    */
   public void think() {
      if (this == this.world.leader) {
         this.handleInput();
      } else {
         this.checkCollisions();
         if ((this.flags & 2048) != 0 && !GameUi.isBusy) {
            this.patrolStep();
         } else if ((this.flags & 131072) != 0) {
            this.collectItem();
         } else if ((this.flags & 4096) != 0) {
            this.openChest();
         } else if ((this.flags & 8192) != 0) {
            this.showTextOnContact();
         } else if ((this.flags & 32768) != 0) {
            this.tapEventOnContact();
         } else if ((this.flags & 65536) != 0) {
            this.showWhileTouched();
         } else if ((this.flags & 524288) != 0) {
            this.changeSceneOnContact();
         }
      }
   }

   // 与主角接触时按参数设置出生点并刷新
   public void changeSceneOnContact() {
      if (this.overlapsHitBox(this.world.leader, true)) {
         // Needs at least four params, which go to Game.changeScene in order before the state is
         // refreshed.
         short scene = this.params[0];
         short x = this.params[1];
         short y = this.params[2];
         short dir = this.params[3];
         if (HintDialog.sharedActor != null && this != HintDialog.sharedActor) {
         }

         Game.changeScene(scene, x, y, dir);
         Game.hintDialog.repaintIfReady();
      }
   }

   /**
    * Trigger 4 fires while the leader's hit box touches this one, and trigger 5 while the leader
    * is in this attack box, on every call the overlap lasts. With bit 8, the same is done against
    * other active bit-8 actors using triggers 6 and 7, with the other actor in slots D to F. Each
    * actor of a pair reports the contact when its own checkCollisions runs.
    */
   public void checkCollisions() {
      if (this.overlapsHitBox(this.world.leader, true)) {
         this.world.slotA = this.group;
         this.world.slotB = this.actorIndex;
         this.world.slotC = this.animIndex;
         this.world.runTriggers(4);
      }

      if (this.overlapsAttackBox(this.world.leader, true)) {
         this.world.slotA = this.group;
         this.world.slotB = this.actorIndex;
         this.world.slotC = this.animIndex;
         this.world.runTriggers(5);
      }

      if ((this.flags & 256) != 0) {
         for (int i = 0; i < this.world.activeCount; i++) {
            if (this.world.activeActors[i] != null
               && this.world.activeActors[i].active
               && (this.world.activeActors[i].flags & 256) != 0
               && this.world.activeActors[i] != this) {
               if (this.overlapsHitBox(this.world.activeActors[i], true)) {
                  this.world.slotA = this.group;
                  this.world.slotB = this.actorIndex;
                  this.world.slotC = this.animIndex;
                  this.world.slotD = this.world.activeActors[i].group;
                  this.world.slotE = this.world.activeActors[i].actorIndex;
                  this.world.slotF = this.world.activeActors[i].animIndex;
                  this.world.runTriggers(6);
               }

               if (this.overlapsAttackBox(this.world.activeActors[i], true)) {
                  this.world.slotA = this.group;
                  this.world.slotB = this.actorIndex;
                  this.world.slotC = this.animIndex;
                  this.world.slotD = this.world.activeActors[i].group;
                  this.world.slotE = this.world.activeActors[i].actorIndex;
                  this.world.slotF = this.world.activeActors[i].animIndex;
                  this.world.runTriggers(7);
               }
            }
         }
      }
   }

   // 巡逻敌人 AI 帧步
   //   - 冷却中：停止移动，idleTicks 到 300 后恢复
   //   - 判定框碰到主角：开始战斗，随后进入冷却
   //   - 攻击框内发现主角：追击；否则在巡逻范围边界处掉头
   public void patrolStep() {
      // visible true means roaming. false means cooling down after a battle: the sprite stands
      // still for 300 calls, then roams again.
      if (!this.visible) {
         this.velX = 0;
         this.velY = 0;
         this.idleTicks++;
         if (this.idleTicks >= 300) {
            this.visible = true;
         }
      } else {
         if (!this.pursuing) {
            // While patrolling, the sprite is clamped into its range, which puts it exactly on an
            // edge so the reversal check below can fire. With rangeMinX 79, a step from 80 to 78
            // is pulled back to 79.
            this.posX = GameUtil.clamp(this.posX, this.rangeMinX, this.rangeMaxX);
            this.posY = GameUtil.clamp(this.posY, this.rangeMinY, this.rangeMaxY);
         }

         // Tile collision uses the velocity set on the previous call.
         this.resolveTileCollision();
         // A battle needs at least two params, and params[1] is passed to Battle.run. A result of
         // 2 calls Game.changeScene(0,-1,-1,-1). Any other result runs trigger 12.
         if (this.visible && this.overlapsHitBox(this.world.leader, false) && this.params.length >= 2) {
            this.idleTicks = 0;
            this.visible = false;
            short battleParam = this.params[1];
            Game.hintDialog.flashScreen(Game.screenGraphics, 5, 0);
            Game.loadingTipIndex = GameUtil.randomRange(0, Game.loadingTips.length - 1);
            GameUi.drawLoading(5);
            if (2 == new Battle().run(battleParam, 1, 0)) {
               Game.changeScene(0, -1, -1, -1);
            } else {
               this.world.runTriggers(12);
            }

            Object unusedRef = null;
            if (Battle.battleState != 2) {
               Game.hintDialog.reloadFrames();
            }
         } else if (this.overlapsAttackBox(this.world.leader, false)) {
            // Entering pursuit widens the attack box by half and raises speed to 6. Leaving
            // pursuit undoes both and picks a new patrol range around the current position. A box
            // of -32..32 becomes -48..48 and shrinks back to -32..32.
            if (!this.pursuing) {
               this.pursuing = true;
               this.expandAttackBox();
               this.speed = 6;
            }

            // dx and dy point from the leader to this sprite, and chaseStep turns them into a
            // velocity toward the leader.
            this.chaseStep(this.posX - this.world.leader.posX, this.posY - this.world.leader.posY);
         } else {
            if (this.pursuing) {
               this.pursuing = false;
               this.shrinkAttackBox();
               this.speed = 2;
               this.pickPatrolDirection();
            }

            // Only the patrol axis is checked, and the velocity flips on the call where the
            // clamped position sits on an edge.
            if (this.patrolsHorizontally) {
               if (this.posX == this.rangeMinX || this.posX == this.rangeMaxX) {
                  this.velX *= -1;
               }
            } else if (this.posY == this.rangeMinY || this.posY == this.rangeMaxY) {
               this.velY *= -1;
            }
         }
      }
   }

   /**
    * Picks an axis at random, a half-width from GameUtil.randomRange(16, 24), and a random
    * direction at the current speed. With posX 100 and a half-width of 20, the x range is 80..120
    * and y is pinned to posY.
    */
   private void pickPatrolDirection() {
      this.patrolsHorizontally = GameUtil.randomRange(0, 1) == 0;
      int range = GameUtil.randomRange(16, 24);
      if (this.patrolsHorizontally) {
         this.rangeMinX = this.posX - range;
         this.rangeMaxX = this.posX + range;
         this.rangeMinY = this.rangeMaxY = this.posY;
         this.velX = (GameUtil.randomRange(0, 1) == 0 ? 1 : -1) * this.speed;
         this.velY = 0;
      } else {
         this.rangeMinY = this.posY - range;
         this.rangeMaxY = this.posY + range;
         this.rangeMinX = this.rangeMaxX = this.posX;
         this.velY = (GameUtil.randomRange(0, 1) == 0 ? 1 : -1) * this.speed;
         this.velX = 0;
      }
   }

   /**
    * Splits speed between the axes in proportion to distance and signs it toward the leader. With
    * speed 6, dx 30 and dy -10, speedX = 6*30/40 = 4 and speedY = 2, giving a velocity of (-4,
    * +2). Integer division can shorten speedX, and the remainder goes to y. When both distances
    * are 0, each axis gets full speed in the positive direction.
    */
   private void chaseStep(int dx, int dy) { // 追击时计算速度向量
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int speedX = this.speed;
      int speedY = this.speed;
      if (absX != 0 || absY != 0) {
         speedX = this.speed * absX / (absX + absY);
         speedY = this.speed - speedX;
      }

      this.velX = (dx > 0 ? -1 : 1) * speedX;
      this.velY = (dy > 0 ? -1 : 1) * speedY;
   }

   /**
    * Integer scaling by 3/2, rounding toward zero.
    */
   private void expandAttackBox() {
      this.attackBox[0] *= 3;
      this.attackBox[1] *= 3;
      this.attackBox[2] *= 3;
      this.attackBox[3] *= 3;
      this.attackBox[0] /= 2;
      this.attackBox[1] /= 2;
      this.attackBox[2] /= 2;
      this.attackBox[3] /= 2;
   }

   /**
    * Scales by 2/3. After expandAttackBox it restores values such as ±32.
    */
   private void shrinkAttackBox() {
      this.attackBox[0] *= 2;
      this.attackBox[1] *= 2;
      this.attackBox[2] *= 2;
      this.attackBox[3] *= 2;
      this.attackBox[0] /= 3;
      this.attackBox[1] /= 3;
      this.attackBox[2] /= 3;
      this.attackBox[3] /= 3;
   }

   // 宝箱开启（animIndex 为 0 表示未开）
   public void openChest() {
      int count = 0;
      if (this.overlapsHitBox(this.world.leader, true)) {
         if (this.animIndex == 0) {
            this.world.leader.showHintIcon(0);
         }

         if (this.params != null && this.params.length > 4 && Display2.isKeyDown(256)) {
            GameUi.pendingRedraw = true;
            if (this.animIndex == 0) {
               // The last param is the lock: 0 opens freely, and any other value needs
               // Game.hasKey. A value of 1 also shows the message below.
               if (this.params[this.params.length - 1] == 0 || Game.hasKey) {
                  String text = "";
                  if (this.params[0] == 0) {
                  }

                  this.setAnimation(1, false);
                  Game.flagBits[Game.flagIndex] |= 1 << this.historyWrite;
                  StringBuffer buffer = new StringBuffer();
                  if (this.params[this.params.length - 1] == 1) {
                     buffer.append("施展妙手空空");
                     GameUi.showMessage(Game.screenGraphics, buffer.toString(), 15, 1);
                  }

                  // The params before the lock are type/value pairs: type 1 gives gold, 2 a gear
                  // id, 3 an item id and 0 nothing. With five params, (5 - 1) >> 1 = 2 pairs sit
                  // at indices 0-1 and 2-3, and index 4 is the lock.
                  int pairCount = this.params.length - 1 >> 1;

                  for (int i = 0; i < pairCount; i++) {
                     String reward = "";
                     switch (this.params[i << 1]) {
                        case 0:
                           reward = "";
                           break;
                        case 1: {
                           short amount = this.params[(i << 1) + 1];
                           reward = "金钱" + amount + ' ';
                           Game.inventory.addGold(amount);
                           break;
                        }
                        case 2: {
                           short gearId = this.params[(i << 1) + 1];
                           reward = ItemTable.group0Strings[gearId][0] + "1件 ";
                           Game.inventory.addGear(gearId, 1);
                           break;
                        }
                        case 3: {
                           short itemId = this.params[(i << 1) + 1];
                           reward = ItemTable.group1Strings[itemId][0] + "1件 ";
                           Game.inventory.addItem(itemId, 1);
                           break;
                        }
                        default:
                           break;
                     }

                     // Each granted reward gets its own toast over a redrawn background.
                     if (!reward.equals("")) {
                        Renderer.drawBackground(Game.screenGraphics);
                        GameUi.showToast("得到：" + reward);
                     }
                  }

                  // lootCount rises once per opened chest, not once per reward.
                  Game.lootCount++;
               } else {
                  GameUi.showMessage(Game.screenGraphics, "箱子是锁着的", 15, 1);
                  this.world.canOpenShop();
               }
            }
         }
      }
   }

   // 地面道具拾取
   //   - 按键 256 后拾取：params[0]=1 金钱；2 装备；3 道具
   //   - 拾取后清除自身 active
   public void collectItem() {
      if (this.overlapsHitBox(this.world.leader, true)) {
         this.world.leader.showHintIcon(0);
         if (Display2.isKeyDown(256)) {
            GameUi.pendingRedraw = true;
            // params[0] selects the reward, and params[1] holds its amount or id. A type outside 1
            // to 3 returns before active is cleared, so the object stays.
            if (this.params[0] == 1) {
               GameUi.showMessage(Game.screenGraphics, "获得 " + this.params[1] + " 两银子", 15, 1);
               Game.inventory.addGold(this.params[1]);
            } else if (this.params[0] == 2) {
               Game.inventory.addGear(this.params[1], 1);
               String gearName = ItemTable.group0Strings[this.params[1]][0];
               GameUi.showMessage(Game.screenGraphics, "获得 " + gearName, 15, 1);
            } else {
               if (this.params[0] != 3) {
                  return;
               }

               Game.inventory.addItem(this.params[1], 1);
               String itemName = ItemTable.group1Strings[this.params[1]][0];
               GameUi.showMessage(Game.screenGraphics, "获得 " + itemName, 15, 1);
            }

            // Cleared directly, so setActive's trigger 11 does not run.
            this.active = false;
         }
      }
   }

   // 接触后设置待显示的文本编号
   public void showTextOnContact() {
      if (this.overlapsHitBox(this.world.leader, true)) {
         this.world.leader.showHintIcon(0);
         // The text index is published only when the indexed world string is non-empty. The hint
         // icon shows either way.
         if (this.params.length > 0 && this.world.strings[this.params[0]].length() > 0) {
            HintDialog.pendingTextIndex = this.params[0];
         }
      }
   }

   // 接触后点击时触发事件
   public void tapEventOnContact() {
      // Unlike the other contact checks, this one needs matching modes. The hint icon is placed
      // over this sprite, not over the leader.
      if (this.overlapsHitBox(this.world.leader, false)) {
         this.showHintIcon(0);
         if (Display2.wasTapped()) {
            Game.triggerEvent(1);
         }
      }
   }

   // 按是否接触主角设置 visible
   public void showWhileTouched() {
      // visible follows contact every call. While not touching, setVisible(false) refills the world
      // slots on each call.
      this.setVisible(this.overlapsHitBox(this.world.leader, true));
   }

   // 头顶浮动提示
   //   使用 partnerActor 作为提示图标，位置在本精灵头顶
   public void showHintIcon(int anim) {
      // Does nothing while the icon is active, so the first caller positions it and later callers
      // wait until it has switched itself off. The icon sits at this sprite's x and at the top of
      // its animation box.
      if (!this.world.partnerActor.active) {
         this.world.partnerActor.setAnimation(anim, true);
         this.world.partnerActor.active = true;
         this.world.partnerActor.visible = true;
         this.world.partnerActor.looping = true;
         this.world.partnerActor.posX = this.posX;
         this.world.partnerActor.posY = this.posY + this.getBoxTop();
      }
   }

   /**
    * Resolves collision for the last tick's motion, then rebuilds velocity from keys in the
    * priority up (1), down (16), left (64), right (4). Only the first held direction counts. Mode
    * 8 uses walk animations 12 to 15 instead of 4 to 7.
    */
   public void handleInput() {
      this.resolveTileCollision();
      this.velX = 0;
      this.velY = 0;
      if (!Display2.isKeyDown(1) && !Display2.isKeyPressed(1)) {
         if (!Display2.isKeyDown(16) && !Display2.isKeyPressed(16)) {
            if (!Display2.isKeyDown(64) && !Display2.isKeyPressed(64)) {
               if (!Display2.isKeyDown(4) && !Display2.isKeyPressed(4)) {
                  // With no direction held, a walk animation drops to its standing one. (animIndex
                  // >> 3 << 3) keeps the mode-8 offset and % 4 keeps the facing, so 6 becomes 2
                  // and 14 becomes 10. Keys 8 and 32 are read only in this case.
                  this.setAnimation((this.animIndex >> 3 << 3) + this.animIndex % 4, false);
                  if (Display2.isKeyDown(8)) {
                     this.toggleMode();
                  } else if (Display2.isKeyDown(32) && Game.sceneLabel.length() > 0) {
                     GameUi.drawBanner(Game.screenGraphics, Game.hintDialog.caption, 32);
                     this.world.showDialog(-1, Game.sceneLabelValue, "剧情提示", "提示：" + Game.sceneLabel);
                  }
               } else {
                  this.velY = 0;
                  this.velX = this.speed;
                  this.looping = true;
                  if (this.mode == 8) {
                     this.setAnimation(15, false);
                  } else {
                     this.setAnimation(7, false);
                  }
               }
            } else {
               this.velY = 0;
               this.velX = -this.speed;
               this.looping = true;
               if (this.mode == 8) {
                  this.setAnimation(14, false);
               } else {
                  this.setAnimation(6, false);
               }
            }
         } else {
            this.velX = 0;
            this.velY = this.speed;
            this.looping = true;
            if (this.mode == 8) {
               this.setAnimation(13, false);
            } else {
               this.setAnimation(5, false);
            }
         }
      } else {
         this.velX = 0;
         this.velY = -this.speed;
         this.looping = true;
         if (this.mode == 8) {
            this.setAnimation(12, false);
         } else {
            this.setAnimation(4, false);
         }
      }
   }

   /**
    * Acts only when the world allows it. From phase 0 it enters mode 8, switches followers to
    * phase 2 and moves party member 0 to the mode-8 animation. Otherwise it returns to phase 0
    * only if the ground under the sprite gives a mode, stepping the animation back by 8 with
    * wraparound, so 13 with 16 animations becomes 5.
    */
   public void toggleMode() {
      if (this.world.canTraverse()) {
         if (phase == 0) {
            phase = 2;
            this.mode = 8;
            this.drawSlot = 2;
            this.world.partyMembers[0].setAnimation(this.animIndex + 8, false);

            for (int i = 1; i < Game.inventory.memberCount; i++) {
            }
         } else if (this.checkLanding()) {
            phase = 0;
            this.drawSlot = 1;
            this.world.partyMembers[0].setAnimation((this.animIndex - 8 + this.animation.frames.length) % this.animation.frames.length, true);
            this.world.refreshLeader();
         }
      }
   }

   // 扫描判定框覆盖的碰撞格，遇到 0 立即返回；没有碰撞层时返回 8
   private int probeTile() {
      // Returns the first 0 cell found, otherwise the last cell scanned, which is the bottom-right
      // cell the hit box covers. Without a stage or collision layer it returns 8.
      if (this.world.stage != null && this.world.stage.collision != null) {
         int left = this.posX + this.hitBox[0];
         int right = this.posX + this.hitBox[2];
         int top = this.posY + this.hitBox[1];
         int bottom = this.posY + this.hitBox[3];
         int leftCol = left / this.world.stage.tileWidth;
         int topRow = top / this.world.stage.tileHeight;
         int rightCol = right / this.world.stage.tileWidth;
         int bottomRow = bottom / this.world.stage.tileHeight;
         byte tile = -1;
         int firstRow = topRow;
         int firstCol = leftCol;
         int colFrom = GameUtil.clamp(leftCol, 0, this.world.stage.cols - 1);
         int colTo = GameUtil.clamp(rightCol, 0, this.world.stage.cols - 1);
         int rowFrom = GameUtil.clamp(topRow, 0, this.world.stage.rows - 1);
         int rowTo = GameUtil.clamp(bottomRow, 0, this.world.stage.rows - 1);

         scan:
         for (int col = colFrom; col <= colTo; col++) {
            for (int row = rowFrom; row <= rowTo; row++) {
               tile = this.world.stage.collision.tileTypes[row * this.world.stage.cols + col];
               if (tile == 0) {
                  break scan;
               }
            }
         }

         return tile;
      } else {
         return 8;
      }
   }

   public boolean checkLanding() {
      if (this.drawSlot == 0) {
         return false;
      } else {
         int tile = this.probeTile();
         // Tiles 8 and 9 give modes 0 and 2, and tiles 4..7 give 0..6. Anything below 4, including
         // -1, leaves mode unchanged. drawSlot 0 returns false without probing.
         if (tile >= 8) {
            this.mode = (tile - 8) * 2;
            return true;
         } else if (tile >= 4) {
            this.mode = (tile - 4) * 2;
            return true;
         } else {
            return false;
         }
      }
   }

   // Tile collision against the collision layer: pushes the sprite out of blocked tiles and slides it around corners.
   public void resolveTileCollision() {
      if (this.mode == 8) {
         // 模式 8 不做碰撞
      } else {
         int left = this.posX + this.hitBox[0];
         int right = this.posX + this.hitBox[2];
         int top = this.posY + this.hitBox[1];
         int bottom = this.posY + this.hitBox[3];
         int leftCol = left / this.world.stage.tileWidth;
         int topRow = top / this.world.stage.tileHeight;
         int rightCol = right / this.world.stage.tileWidth;
         int bottomRow = bottom / this.world.stage.tileHeight;
         int colFrom = GameUtil.clamp(leftCol, 0, this.world.stage.cols - 1);
         int colTo = GameUtil.clamp(rightCol, 0, this.world.stage.cols - 1);
         int rowFrom = GameUtil.clamp(topRow, 0, this.world.stage.rows - 1);
         int rowTo = GameUtil.clamp(bottomRow, 0, this.world.stage.rows - 1);
         boolean modeFound = false;
         int reservedX = 0;
         int reservedY = 0;

         // A tile from 4 to 7 under the box sets mode to (tile - 4) * 2 before blocking is judged,
         // so tile 6 switches the sprite to mode 4 first.
         modeScan:
         for (int col = colFrom; col <= colTo; col++) {
            for (int row = rowFrom; row <= rowTo; row++) {
               byte tile = this.world.stage.collision.tileTypes[row * this.world.stage.cols + col];
               if (tile >= 4 && tile < 8) {
                  this.mode = tile - 4 << 1;
                  modeFound = true;
                  break modeScan;
               }
            }
         }

         int touched = 0;

         for (int col = colFrom; col <= colTo; col++) {
            for (int row = rowFrom; row <= rowTo; row++) {
               byte tile = this.world.stage.collision.tileTypes[row * this.world.stage.cols + col];
               // Tile 0 blocks every mode, tile 9 blocks mode 0 and tile 8 blocks mode 2. Only
               // edge cells in the direction of motion push back. The touched bits are 4 left, 8
               // right, 1 top and 2 bottom.
               if (tile == 0 || this.mode == 0 && tile == 9 || this.mode == 2 && tile == 8) {
                  if (col == colFrom && this.velX < 0) {
                     // Moving left, the box's left edge goes to the first pixel of the next
                     // column. tileWidth 16, col 4 and a hitBox left of -8 give posX 5*16+8 = 88,
                     // so the left edge is 80.
                     this.posX = (col + 1) * this.world.stage.tileWidth - this.hitBox[0];
                     touched |= 4;
                  }

                  if (col == colTo && this.velX > 0) {
                     // Moving right, the right edge lands on the last pixel of the previous
                     // column. col 6 and a hitBox right of 7 give posX 96-7-1 = 88, so the right
                     // edge is 95.
                     this.posX = col * this.world.stage.tileWidth - this.hitBox[2] - 1;
                     touched |= 8;
                  }

                  if (row == rowFrom && this.velY < 0) {
                     this.posY = (row + 1) * this.world.stage.tileHeight - this.hitBox[1];
                     touched |= 1;
                  }

                  if (row == rowTo && this.velY > 0) {
                     this.posY = row * this.world.stage.tileHeight - this.hitBox[3] - 1;
                     touched |= 2;
                  }
               }
            }
         }

         int slideDir = -1;
         // After a horizontal block, a corner cell counts as open only if it is empty or matches
         // the mode (8 in mode 0, 9 in mode 2). An open corner lets the sprite slide vertically
         // around it by speed minus the horizontal distance moved, so speed 8 after moving 3
         // slides 5. The method returns after the first slide and checks left, right, top and
         // bottom in that order.
         if ((touched & 4) != 0) {
            // 撞左：尝试沿上/下绕过
            byte tile = this.world.stage.collision.tileTypes[rowFrom * this.world.stage.cols + colFrom];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posY -= this.speed - Math.abs(this.posX - this.prevX);
               // The cap stops the bottom edge at the last pixel of rowFrom, so an upward slide
               // never carries the box past the open row.
               this.posY = Math.max((rowFrom + 1) * this.world.stage.tileHeight - this.hitBox[3] - 1, this.posY);
               return;
            }

            tile = this.world.stage.collision.tileTypes[rowTo * this.world.stage.cols + colFrom];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posY += this.speed - Math.abs(this.posX - this.prevX);
               // A downward slide stops once the top edge is one pixel into rowTo.
               this.posY = Math.min(rowTo * this.world.stage.tileHeight - this.hitBox[1] + 1, this.posY);
               return;
            }
         }

         if ((touched & 8) != 0) {
            // 撞右
            byte tile = this.world.stage.collision.tileTypes[rowFrom * this.world.stage.cols + colTo];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posY -= this.speed - Math.abs(this.posX - this.prevX);
               this.posY = Math.max((rowFrom + 1) * this.world.stage.tileHeight - this.hitBox[3] - 1, this.posY);
               return;
            }

            tile = this.world.stage.collision.tileTypes[rowTo * this.world.stage.cols + colTo];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posY += this.speed - Math.abs(this.posX - this.prevX);
               this.posY = Math.min(rowTo * this.world.stage.tileHeight - this.hitBox[1] + 1, this.posY);
               return;
            }
         }

         // Vertical blocks slide horizontally in the same way, using the vertical distance moved
         // this tick.
         if ((touched & 1) != 0) {
            // 撞上
            byte tile = this.world.stage.collision.tileTypes[rowFrom * this.world.stage.cols + colFrom];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posX -= this.speed - Math.abs(this.posY - this.prevY);
               // The cap keeps the right edge at or past the last pixel of colFrom when sliding
               // left.
               this.posX = Math.max(this.posX, (colFrom + 1) * this.world.stage.tileWidth - this.hitBox[2] - 1);
               return;
            }

            tile = this.world.stage.collision.tileTypes[rowFrom * this.world.stage.cols + colTo];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posX += this.speed - Math.abs(this.posY - this.prevY);
               this.posX = Math.min(this.posX, colTo * this.world.stage.tileWidth - this.hitBox[0] + 1);
               return;
            }
         }

         if ((touched & 2) != 0) {
            // 撞下
            byte tile = this.world.stage.collision.tileTypes[rowTo * this.world.stage.cols + colFrom];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posX -= this.speed - Math.abs(this.posY - this.prevY);
               this.posX = Math.max(this.posX, (colFrom + 1) * this.world.stage.tileWidth - this.hitBox[2] - 1);
               return;
            }

            tile = this.world.stage.collision.tileTypes[rowTo * this.world.stage.cols + colTo];
            if (tile == -1 || this.mode == 0 && tile == 8 || this.mode == 2 && tile == 9) {
               this.posX += this.speed - Math.abs(this.posY - this.prevY);
               this.posX = Math.min(this.posX, colTo * this.world.stage.tileWidth - this.hitBox[0] + 1);
               return;
            }
         }
      }
   }

   /**
    * Restarts playback and places the sprite. active and visible are set directly, so no trigger
    * runs.
    */
   public void reset(int animIdx, boolean restart, boolean deactivateAtEnd, boolean loop, boolean flag, int x, int y) {
      this.setAnimation(animIdx, restart);
      this.deactivateAtEnd = deactivateAtEnd;
      this.looping = loop;
      this.posX = x;
      this.posY = y;
      this.active = true;
      this.visible = true;
   }
}
