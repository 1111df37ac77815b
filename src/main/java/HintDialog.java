/*
 * Loads one scene from a packed resource and builds its map, actors, strings, timed script blocks
 * and triggers, then runs it as a fixed-rate loop of input, update and drawing. A small
 * interpreter (executeOp, evalCondition, readOperand) reads short codes from currentCode, with
 * Game.vars as its variable store. It runs trigger code on events and keyframe ops while
 * playScriptBlock moves actors along tracks. Camera fields, effectFlags and curtainHeight are
 * shared by the per-frame drawScene path and by blocking helpers such as the curtains, transition,
 * walkActor and waitActor, which each run their own draw-and-flush loop. loadScene must come
 * before runLoop, which calls initScene and prepareIntro first and exitScene then releaseResources
 * last.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HintDialog {
   public String caption;
   /**
    * One 64-bit mask per entry read from the scene; AnimationBank.loadAll uses the whole array to
    * build frameSets.
    */
   public long[] animMasks;
   /**
    * Maps a draw slot (AnimSprite.drawSlot) to the map layer that slot's actors are drawn above.
    * loadScene forces the last entry to the top map layer.
    */
   public byte[] layerIndices;
   public String[] strings;
   /**
    * Indexed by AnimSprite.group; initStage and reloadFrames link each actor's animation from
    * here.
    */
   public AnimationBank[] frameSets;
   public int mapId;
   /**
    * Stays Integer.MAX_VALUE when the scene has no map (negative mapId); initStage otherwise sets
    * it to cols times tileWidth.
    */
   public int mapWidth = Integer.MAX_VALUE;
   public int mapHeight = Integer.MAX_VALUE;
   public StageMap stage;
   public int actorCount;
   /**
    * Sized actorCount + 10. Entries from actorCount up are spare room that spawnActor fills before
    * it has to grow the array.
    */
   public AnimSprite[] actors;
   public int activeCount;
   /**
    * Scratch list rebuilt by collectActiveActors every drawn frame; it must be at least as long as
    * actors.
    */
   public AnimSprite[] activeActors;
   public int drawCount;
   /**
    * Only the first drawCount entries are meaningful: the visible actors ordered by ascending
    * posY, so lower actors are drawn later and appear in front.
    */
   public AnimSprite[] sortedActors;
   /**
    * Actors carrying flag 131072, in actor order. Op 80 fills them one after another through
    * scriptActorIndex, and initStage restores saved state into the first ones.
    */
   public AnimSprite[] scriptActors;
   public int scriptActorIndex = 0;
   public static AnimSprite sharedActor = null;
   public int frameCount = 0;
   public boolean running = true;
   /**
    * Height in pixels of the black bars at the top and bottom of the view. While it is above zero,
    * drawCaption draws nothing.
    */
   private int curtainHeight = 0;
   public int captionTimer = 0;
   public boolean captionVisible = false;
   /**
    * Static string index. The next drawCaption shows that string once as a full banner, resets
    * this to -1 and cancels the scene caption.
    */
   public static int pendingTextIndex = -1;
   public boolean sceneLocked = false;
   private boolean overlayActive = false;
   /**
    * Bit 1 paints the view black, 2 adds rain, 4 snow, 16 particles, and 8 redraws only the actors
    * on black. Ops 34 and 35 set and clear bits, and transition sets or clears bit 1.
    */
   private int effectFlags = 0;
   /**
    * The 120-entry particle arrays are static and shared by drawSnow and drawRain, so both effects
    * reuse the same slots.
    */
   private static int[] starX = new int[120];
   private static int[] starY = new int[120];
   private static int[] sparkSize = new int[120];
   private static int[] starSpeed = new int[120];
   private static byte[] starKind = new byte[120];
   /**
    * Timer and offset rerolled by drawSnow and drawRain when the timer runs down.
    */
   private static int shakeOffset;
   private static int shakeTimer;
   private static boolean snowInitialized = false;
   private static boolean rainInitialized = false;
   /**
    * When false, snow and rain are still drawn but their positions are not moved.
    */
   static boolean animating = true;
   static int weatherLevel = 1;
   static int weatherPhase = 0;
   /**
    * Number of rain drops. It must stay at or below the 120 entries of the particle arrays.
    */
   static int rainCount = 20;
   public int cameraX;
   public int cameraY;
   public int viewWidth;
   public int viewHeight;
   /**
    * Desired camera top-left. updateCamera recomputes it every frame while cameraTarget is set.
    */
   public int targetX;
   public int targetY;
   /**
    * Pixels per frame on each axis that the camera eases toward the target; it only has a visible
    * effect while followTarget is true.
    */
   public int cameraSpeed = 8;
   public int minScrollX = 0;
   /**
    * Left at Integer.MAX_VALUE until initStage derives it from the map size; moveCameraTo clamps
    * the camera into the minScroll and maxScroll range.
    */
   public int maxScrollX = Integer.MAX_VALUE;
   public int minScrollY = 0;
   public int maxScrollY = Integer.MAX_VALUE;
   /**
    * One-shot flag: the next updateCamera jumps straight to the target and then clears it.
    */
   public boolean snapCamera = true;
   public boolean followTarget = false;
   public AnimSprite cameraTarget;
   public AnimSprite previousCameraTarget;
   /**
    * Indexed as [block][track][value]. Each track is an actor index followed by five-value
    * keyframes, and track 0 is the main track whose end ends the block.
    */
   public short[][][] scriptBlocks;
   public short[][] activeBlock;
   /**
    * One code array per script block, at the same index. Entry 0 is skipped, and each keyframe
    * with an op consumes the next line/op pair in turn.
    */
   public short[][] scriptCodes;
   public int blockFrame = -1;
   public boolean blockDone = true;
   /**
    * For each trigger, the ids it answers to; triggerCodes holds the code run for the trigger at
    * the same index.
    */
   public byte[][] triggerIds;
   public short[][] triggerCodes;
   public short[] currentCode;
   public int codePos;
   public boolean stopped = true;
   /**
    * Saved code arrays and positions for nested runs. pushCode and popCode index these eight
    * entries directly, so nesting is limited to eight levels.
    */
   public short[][] codeStack = new short[8][];
   public int[] posStack = new int[8];
   public byte stackDepth = 0;
   /**
    * readSpecial keys 1 to 9 return slotA through slotI.
    */
   public int slotA = -1;
   public int slotB = -1;
   public int slotC = -1;
   public int slotD = -1;
   public int slotE = -1;
   public int slotF = -1;
   public int slotG = -1;
   public int slotH = -1;
   public int slotI = -1;
   public AnimSprite leader = null;
   /**
    * Indexed by a party member's unitType, not by party order; refreshLeader chains the sprites
    * found here.
    */
   public AnimSprite[] partyMembers = new AnimSprite[4];
   /**
    * While a script block runs, playScriptBlock moves this actor to x -100 and clears its
    * deactivateAtEnd.
    */
   public AnimSprite partnerActor = null;
   public final byte facingDown;
   public final byte facingUp;
   public final byte facingLeft;
   public final byte facingRight;
   public final byte facingDownLeft;
   public final byte facingDownRight;
   public final byte facingUpLeft;
   public final byte facingUpRight;
   final int boxLeft;
   final int boxTop;
   final int boxWidth;
   final int boxHeight;
   final int boxMargin;
   /**
    * Loaded once when the class is initialised. The left 44 pixel columns are one panel piece, and
    * the rest holds two stacked halves chosen by topPanelOpen.
    */
   private static Image uiImage = Game.loadImage("/ui_119.png");
   private final int panelLeftWidth;
   private final int panelWidth;
   private final int panelHeight;
   /**
    * Chooses which half of the right part of uiImage drawPanel shows: the upper half when true,
    * the lower half when false.
    */
   public static boolean topPanelOpen = true;
   /**
    * While set, tickWarning counts warningTimer down each frame. When it reaches -2, runLoop shows
    * a page and changes to scene 0.
    */
   public static boolean showWarning = false;
   public static int warningTimer = 0;

   /**
    * executeOp case 1 calls this after every script variable write. Example: params {5, 2, 7, -1,
    * -1, -1} make the actor visible whenever Game.vars[5] is 2, 7 or -1, and hidden otherwise.
    */
   public void refreshConditions() {
      for (int i = 0; i < this.actorCount; ++i) {
         // Only actors with flag 262144 are gated. params[0] must be a valid index into
         // Game.vars, and params needs at least six entries.
         if ((this.actors[i].flags & 262144) != 0) {
            AnimSprite actor = this.actors[i];
            boolean matched = false;

            // params[0] names a script variable, params[1..5] the values that enable the actor
            for (int j = 0; j < 5; ++j) {
               // All five values are compared with no early exit; a single match is enough to show
               // the actor.
               if (Game.vars[actor.params[0]] == actor.params[j + 1]) {
                  matched = true;
               }
            }

            // With no matching value the actor is left hidden, and collectActiveActors does not
            // draw it.
            actor.visible = matched;
         }
      }

   }

   /**
    * Rebuilds scriptActors and rewinds scriptActorIndex, so the next op 80 writes into the first
    * script actor again.
    */
   public void collectScriptActors() {
      Vector list = new Vector();

      for (int i = 0; i < this.actorCount; ++i) {
         if ((this.actors[i].flags & 131072) != 0) {
            list.addElement(this.actors[i]);
         }
      }

      // A Vector is used because the count is unknown until the scan ends; its contents are then
      // copied into an array of exactly that size.
      this.scriptActors = new AnimSprite[list.size()];

      for (int i = 0; i < list.size(); ++i) {
         this.scriptActors[i] = (AnimSprite) list.elementAt(i);
      }

      this.scriptActorIndex = 0;
   }

   /**
    * The facing and box constants are fixed here. The panel size is taken from uiImage, which is
    * already loaded because it is a static field.
    */
   public HintDialog() {
      this.facingDown = 0;
      this.facingUp = 1;
      this.facingLeft = 2;
      this.facingRight = 3;
      this.facingDownLeft = 4;
      this.facingDownRight = 5;
      this.facingUpLeft = 6;
      this.facingUpRight = 7;
      this.boxLeft = 20;
      this.boxTop = 20;
      this.boxWidth = 30;
      this.boxHeight = 30;
      this.boxMargin = 20;
      this.panelLeftWidth = 44;
      // The right part of uiImage starts after the 44-pixel left piece, so its width is the image
      // width less 44.
      this.panelWidth = uiImage.getWidth() - 44;
      this.panelHeight = uiImage.getHeight();
   }

   /**
    * Frees the previous scene and then reads scene sceneId; the drawLoading calls move a progress
    * display from 10 to 99 as the steps finish.
    */
   public static HintDialog loadScene(int sceneId, int viewWidth, int viewHeight) {
      GameUi.drawLoading(10);
      GameUi.releasePartySprites();
      Game.releaseResources(1);
      GameUtil.gcAndSleep(100);
      Game.loadingTipIndex = GameUtil.randomRange(0, Game.loadingTips.length - 1);
      GameUi.drawLoading(15);
      HintDialog scene = new HintDialog();

      DataInputStream stream = null;
      try {
         String prefix = "/s";
         // Ten scenes share one resource. Example: scene 23 is read from "/s2" as table entry 23 %
         // 10 - 1 = 2. For a multiple of ten the index is -1, no entry matches, and offset stays
         // 0.
         int pack = sceneId / 10;
         stream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix + pack));
         int entryCount = stream.readUnsignedShort();
         int offset = 0;

         // each pack holds up to ten scenes; the table lists their offsets
         for (int i = 0; i < entryCount; ++i) {
            // Every table entry is read, even after the wanted one, so the stream sits at the end
            // of the table before skipping.
            int entryOffset = stream.readInt();
            if (i == sceneId % 10 - 1) {
               offset = entryOffset;
            }
         }

         // Offsets count from the end of the offset table, because the skip starts from where the
         // table reading stopped.
         stream.skipBytes(offset);
         GameUi.drawLoading(20);
         scene.readFrom(stream);
         // The view size must be set before initStage, which uses it for map loading and for the
         // scroll limits.
         scene.viewWidth = viewWidth;
         scene.viewHeight = viewHeight;
         stream.close();
         scene.initStage();
         // The last slot always refers to the top map layer, whatever the file stored. This needs
         // a stage and at least one slot. Otherwise the exception is swallowed by the catch below
         // and a partly built scene is returned.
         scene.layerIndices[scene.layerIndices.length - 1] = (byte) (scene.stage.layerCount - 1);
         GameUi.drawLoading(99);
      } catch (Exception e) {
         try {
            stream.close();
         } catch (Exception ignored) {
         }
      }

      return scene;
   }

   /**
    * Fields are read in one fixed order: caption, map id, animation masks, layer slots, strings,
    * actors, script tracks, per-block code, then triggers. This order must match the file byte for
    * byte.
    */
   public void readFrom(DataInputStream stream) throws IOException {
      this.caption = stream.readUTF();
      this.mapId = stream.readShort();
      // Counts stored as bytes are signed, so the file must keep them between 0 and 127.
      byte maskCount = stream.readByte();
      System.out.println(new StringBuffer().append("loadAnimMaskcount= ").append(maskCount).toString());
      this.animMasks = new long[maskCount];

      for (int i = 0; i < maskCount; ++i) {
         this.animMasks[i] = stream.readLong();
      }

      GameUi.drawLoading(25);
      byte layerCount = stream.readByte();
      this.layerIndices = new byte[layerCount];

      for (int i = 0; i < layerCount; ++i) {
         this.layerIndices[i] = stream.readByte();
      }

      GameUi.drawLoading(30);
      short stringCount = stream.readShort();
      this.strings = new String[stringCount];

      for (int i = 0; i < stringCount; ++i) {
         this.strings[i] = stream.readUTF();
      }

      GameUi.drawLoading(35);
      short count = stream.readShort();
      this.actorCount = count;
      // Ten spare entries let spawnActor append actors without reallocating at first.
      this.actors = new AnimSprite[count + 10];
      this.activeActors = new AnimSprite[count + 10];
      this.sortedActors = new AnimSprite[count + 10];

      for (int i = 0; i < count; ++i) {
         this.actors[i] = new AnimSprite(this);
         this.actors[i].load(stream);
         // The actorIndex field holds the actor's index, which is the number scripts and tracks use to
         // address it.
         this.actors[i].actorIndex = (short) i;
      }

      this.scriptActorIndex = 0;
      // Runs only after every actor is loaded, because it scans the flags that load reads.
      this.collectScriptActors();
      GameUi.drawLoading(45);
      short blockCount = stream.readShort();
      this.scriptBlocks = new short[blockCount][][];

      for (int i = 0; i < blockCount; ++i) {
         byte trackCount = stream.readByte();
         this.scriptBlocks[i] = new short[trackCount][];

         for (int j = 0; j < trackCount; ++j) {
            // Lengths are stored in bytes, and shifting right by one gives the number of shorts.
            // Example: a stored 10 means five values.
            int length = stream.readShort() >> 1;
            this.scriptBlocks[i][j] = new short[length];

            for (int k = 0; k < length; ++k) {
               this.scriptBlocks[i][j][k] = stream.readShort();
            }
         }
      }

      GameUi.drawLoading(47);
      // The code table has no count of its own; it reuses blockCount, so block i pairs with
      // scriptCodes[i].
      this.scriptCodes = new short[blockCount][];

      for (int i = 0; i < blockCount; ++i) {
         int length = stream.readShort() >> 1;
         this.scriptCodes[i] = new short[length];

         for (int j = 0; j < length; ++j) {
            this.scriptCodes[i][j] = stream.readShort();
         }
      }

      GameUi.drawLoading(50);
      short triggerCount = stream.readShort();
      this.triggerIds = new byte[triggerCount][];
      this.triggerCodes = new short[triggerCount][];

      for (int i = 0; i < triggerCount; ++i) {
         // Each trigger lists one or more byte ids, then its code with a byte length like the
         // script tracks.
         byte idCount = stream.readByte();
         this.triggerIds[i] = new byte[idCount];

         for (int j = 0; j < idCount; ++j) {
            this.triggerIds[i][j] = stream.readByte();
         }

         int length = stream.readShort() >> 1;
         this.triggerCodes[i] = new short[length];

         for (int j = 0; j < length; ++j) {
            this.triggerCodes[i][j] = stream.readShort();
         }
      }

      GameUi.drawLoading(65);
   }

   /**
    * Runs after readFrom and after the view size is set. It loads the map and animation banks,
    * links actors to frame sets, restores saved script-actor state and rebuilds the party chain.
    */
   public void initStage() {
      Game.loadingTipIndex = GameUtil.randomRange(0, Game.loadingTips.length - 1);

      try {
         // A negative mapId means no map: stage stays null and the map size and scroll limits keep
         // their Integer.MAX_VALUE defaults.
         if (this.mapId >= 0) {
            GameUi.drawLoading(70);
            this.stage = StageMap.load(this.mapId, this.viewWidth, this.viewHeight);
            GameUi.drawLoading(76);
            this.mapWidth = this.stage.cols * this.stage.tileWidth;
            this.mapHeight = this.stage.rows * this.stage.tileHeight;
            // Example: a 40-column map of 16-pixel tiles is 640 wide, so with a 240-wide view
            // maxScrollX is 400. A map narrower than the view gives 0, which pins the camera.
            this.maxScrollX = Math.max(0, this.mapWidth - this.viewWidth);
            this.maxScrollY = Math.max(0, this.mapHeight - this.viewHeight);
            boolean singlePass = true;
            int lastLayer;
            // lastLayer is the map layer that draw slot 0 sits on; with no slots it is the top
            // layer. Only the layers up to it decide whether singlePass is allowed.
            if (this.layerIndices.length > 0) {
               lastLayer = this.layerIndices[0];
            } else {
               lastLayer = this.stage.layerCount - 1;
            }

            GameUi.drawLoading(77);
            if (this.stage.layers != null) {
               // the map can be drawn in one pass when every layer below the actors is of type 2 or 3
               for (int i = 0; i <= lastLayer; ++i) {
                  if (this.stage.layers[i] != null && this.stage.layers[i].layerType != 2 && this.stage.layers[i].layerType != 3) {
                     singlePass = false;
                     break;
                  }
               }

               GameUi.drawLoading(78);
               this.stage.singlePass = singlePass;
            }
         }

         GameUi.drawLoading(82);
         this.frameSets = AnimationBank.loadAll(this.animMasks);
         AnimSprite.chestCount = 0;
         GameUi.drawLoading(85);

         for (int i = 0; i < this.actorCount; ++i) {
            // An actor's group must be a valid index into frameSets.
            this.actors[i].animation = this.frameSets[this.actors[i].group];
            this.actors[i].initFlags();
            this.actors[i].setAnimation(this.actors[i].animIndex, true);
         }

         // Game.savedActorCount script actors are restored from saved state. scriptActorIndex then
         // points after them, so op 80 continues with the next script actor.
         this.scriptActorIndex = Game.savedActorCount;
         if (Game.savedActorActive != null) {
            // Each saved row holds x, y, params[0], params[1] and the animation, in that order.
            for (int i = 0; i < this.scriptActorIndex; ++i) {
               this.scriptActors[i].active = Game.savedActorActive[i];
               this.scriptActors[i].posX = Game.savedActorStates[i][0];
               this.scriptActors[i].posY = Game.savedActorStates[i][1];
               this.scriptActors[i].params[0] = Game.savedActorStates[i][2];
               this.scriptActors[i].params[1] = Game.savedActorStates[i][3];
               this.scriptActors[i].setAnimation(Game.savedActorStates[i][4], true);
            }

            // The saved state is consumed once and cleared, so a later scene starts its script
            // actors fresh.
            Game.savedActorCount = 0;
            Game.savedActorActive = null;
            Game.savedActorStates = (short[][]) null;
         }

         GameUi.drawLoading(87);
         this.refreshLeader();
         GameUi.drawLoading(90);
      } catch (Throwable e) {
         Game.log("loadDepend ", e);
         e.printStackTrace();
      }

   }

   /**
    * Restores map and animation data for an existing scene. The banks are loaded only when
    * frameSets is null; then every actor is relinked and every bank reloaded.
    */
   public void reloadFrames() {
      if (this.stage != null) {
         this.stage.reload();
      }

      try {
         if (this.frameSets == null) {
            this.frameSets = AnimationBank.loadAll(this.animMasks);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      for (int i = 0; i < this.actorCount; ++i) {
         this.actors[i].animation = this.frameSets[this.actors[i].group];
      }

      for (int i = 0; i < this.frameSets.length; ++i) {
         if (this.frameSets[i] != null) {
            this.frameSets[i].reload();
         }
      }

   }

   /**
    * Releases the map, banks and actors, and drops the arrays, so the scene cannot be drawn or run
    * after this.
    */
   public void releaseResources() {
      if (this.stage != null) {
         this.stage.release();
         this.stage = null;
      }

      this.animMasks = null;
      this.layerIndices = null;
      GameUi.drawLoading(0);
      if (this.strings != null) {
         for (int i = 0; i < this.strings.length; ++i) {
            this.strings[i] = null;
         }

         this.strings = null;
      }

      if (this.frameSets != null) {
         for (int i = 0; i < this.frameSets.length; ++i) {
            if (this.frameSets[i] != null) {
               this.frameSets[i].release();
            }

            this.frameSets[i] = null;
         }

         this.frameSets = null;
      }

      GameUi.drawLoading(2);
      // One actor can appear in actors, activeActors, sortedActors and scriptActors, so release
      // may be called on the same actor more than once here.
      if (this.actors != null) {
         for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null) {
               this.actors[i].release();
            }

            this.actors[i] = null;
         }

         this.actors = null;
      }

      if (this.activeActors != null) {
         for (int i = 0; i < this.activeActors.length; ++i) {
            if (this.activeActors[i] != null) {
               this.activeActors[i].release();
            }

            this.activeActors[i] = null;
         }

         this.activeActors = null;
      }

      if (this.sortedActors != null) {
         for (int i = 0; i < this.sortedActors.length; ++i) {
            if (this.sortedActors[i] != null) {
               this.sortedActors[i].release();
            }

            this.sortedActors[i] = null;
         }

         this.sortedActors = null;
      }

      if (this.scriptActors != null) {
         for (int i = 0; i < this.scriptActors.length; ++i) {
            if (this.scriptActors[i] != null) {
               this.scriptActors[i].release();
            }

            this.scriptActors[i] = null;
         }

         this.scriptActors = null;
      }

      GameUi.drawLoading(6);
      if (this.scriptBlocks != null) {
         for (int i = 0; i < this.scriptBlocks.length; ++i) {
            if (this.scriptBlocks[i] != null) {
               for (int j = 0; j < this.scriptBlocks[i].length; ++j) {
                  this.scriptBlocks[i][j] = null;
               }

               this.scriptBlocks[i] = (short[][]) null;
            }
         }

         this.scriptBlocks = (short[][][]) null;
      }

      if (this.activeBlock != null) {
         for (int i = 0; i < this.activeBlock.length; ++i) {
            this.activeBlock[i] = null;
         }

         this.activeBlock = (short[][]) null;
      }

      if (this.scriptCodes != null) {
         for (int i = 0; i < this.scriptCodes.length; ++i) {
            this.scriptCodes[i] = null;
         }
      }

      GameUi.drawLoading(10);
      if (this.triggerIds != null) {
         for (int i = 0; i < this.triggerIds.length; ++i) {
            this.triggerIds[i] = null;
         }

         this.triggerIds = (byte[][]) null;
      }

      if (this.triggerCodes != null) {
         for (int i = 0; i < this.triggerCodes.length; ++i) {
            this.triggerCodes[i] = null;
         }

         this.triggerCodes = (short[][]) null;
      }

      this.currentCode = null;
      if (this.codeStack != null) {
         for (int i = 0; i < this.codeStack.length; ++i) {
            this.codeStack[i] = null;
         }

         this.codeStack = (short[][]) null;
      }

      this.posStack = null;
      GameUi.drawLoading(14);
      this.leader = null;

      for (int i = 0; i < this.partyMembers.length; ++i) {
         this.partyMembers[i] = null;
      }

      this.partyMembers = null;
   }

   /**
    * Does nothing while a scene is half loaded or released, because drawing needs both the map and
    * the frame sets.
    */
   public void repaintIfReady() {
      if (GameUi.canSkip && this.stage != null && this.frameSets != null) {
         this.drawScene(Game.screenGraphics);
      }

   }

   /**
    * Each frame polls keys, updates, draws the scene and caption, flushes, then yields until 80 ms
    * after the frame began, which gives about 12 frames per second.
    */
   public void runLoop() {
      this.initScene();
      this.prepareIntro();
      Display2 display = Game.defaultDisplay;
      Graphics graphics = display.getGraphics();
      // Op 71 restarts the caption fade, so the scene name shows when play begins.
      this.executeOp(71);

      while (this.running) {
         // The deadline is fixed at the frame's start. A frame that takes longer than 80 ms is
         // simply late; no time is made up.
         long deadline = System.currentTimeMillis() + 80L;
         Display2.pollKeys();
         this.updateActors();
         this.drawScene(graphics);
         this.drawCaption(graphics);
         Display2.releaseKeys();
         display.flush();

         while (deadline > System.currentTimeMillis()) {
            Thread.yield();
         }

         ++this.frameCount;
         tickWarning();
         // warningTimer stops at -2 in tickWarning, so this exit happens on the first frame after
         // the countdown ends.
         if (showWarning && warningTimer == -2) {
            GameUi.drawCreditsPage(Game.screenGraphics, "问策划，填什么？？？", 16711680, true, false);
            Game.changeScene(0, -1, -1, -1);
         }
      }

      // Exit triggers run while the scene data still exists, before releaseResources clears it.
      this.exitScene();
      this.releaseResources();
   }

   /**
    * The camera is updated first so that actor collection and drawing use this frame's scroll. The
    * letterbox comes last so its bars cover everything else.
    */
   public void drawScene(Graphics graphics) {
      this.updateCamera();
      this.collectActiveActors();
      this.drawMapAndActors(graphics);
      this.drawEffects(graphics);
      this.drawPanel(graphics);
      this.drawShopButton(graphics);
      this.drawLetterbox(graphics);
   }

   /**
    * The label is shown only outside a script block and not while the black-screen effect is
    * active.
    */
   private void drawShopButton(Graphics graphics) {
      int hidden = this.overlayActive && (this.effectFlags & 1) != 0 ? 1 : 0;
      if ((this.blockDone && hidden == 0 ? 1 : 0) != 0) {
         Game.defaultDisplay.drawText(graphics, "商城", 5, 315, Display2.anchorBottomLeft, Renderer.highlightColors, true);
      }
   }

   /**
    * In single-pass mode, the whole map is drawn once, then each slot's actors, and
    * drawActorsAtLayer repaints the higher layers over them. Otherwise each layer is drawn and
    * followed by the slots mapped to it. Example: layerIndices {1, 3} on a four-layer map draws
    * slot 0 after layer 1 and slot 1 after layer 3.
    */
   public void drawMapAndActors(Graphics graphics) {
      if (this.stage.singlePass) {
         this.stage.drawLayers(graphics, 0, this.stage.layerCount - 1);
         // With no slots defined, only actors whose drawSlot is 0 are drawn.
         if (this.layerIndices.length == 0) {
            this.drawActorsAtLayer(graphics, 0);
         }

         for (int i = 0; i < this.layerIndices.length; ++i) {
            this.drawActorsAtLayer(graphics, i);
         }
      } else {
         for (int layer = 0; layer < this.stage.layerCount; ++layer) {
            this.stage.drawLayer(graphics, layer);

            for (int i = 0; i < this.layerIndices.length; ++i) {
               if (this.layerIndices[i] == layer) {
                  this.drawActorsAtLayer(graphics, i);
               }
            }
         }

         if (this.layerIndices.length == 0) {
            this.drawActorsAtLayer(graphics, 0);
         }
      }

      // The clip is reset to the full 240 by 320 screen because the map drawing calls may leave a
      // smaller clip.
      Display2.setClip(graphics, 0, 0, 240, 320);
   }

   /**
    * Walks sortedActors in posY order and draws only the actors whose drawSlot equals the given
    * slot.
    */
   public void drawActorsAtLayer(Graphics graphics, int layer) {
      for (int i = 0; i < this.drawCount; ++i) {
         AnimSprite actor = this.sortedActors[i];
         // "drawSlot" is compared with the index of a slot in layerIndices, not with a map layer
         // number.
         if (actor != null && actor.drawSlot == layer) {
            actor.draw(graphics, this.cameraX, this.cameraY);
            if (this.stage.singlePass && this.layerIndices.length != 0) {
               // redraw the map layers that lie above this actor
               for (int j = this.layerIndices[actor.drawSlot] + 1; j < this.stage.layerCount; ++j) {
                  // Only layers of type 2 or 0 are repainted above the actor; layers of other
                  // types are left under it.
                  if (this.stage.layers[j].layerType == 2) {
                     actor.drawTiles(j, graphics);
                  } else if (this.stage.layers[j].layerType == 0) {
                     actor.drawTileLayer(j, graphics);
                  }
               }
            }
         }
      }

   }

   /**
    * Both bars span the view width, one at the top and one at the bottom, each curtainHeight tall.
    */
   public void drawLetterbox(Graphics graphics) {
      if (this.curtainHeight <= 0) {
         return;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, this.viewWidth, this.curtainHeight);
      graphics.fillRect(0, this.viewHeight - this.curtainHeight, this.viewWidth, this.curtainHeight);
   }

   /**
    * The caption is suppressed under the black screen and while the letterbox is shown.
    */
   private void drawCaption(Graphics graphics) {
      if ((this.effectFlags & 1) != 0) {
         return;
      }

      if (this.curtainHeight > 0) {
         return;
      }

      if (pendingTextIndex >= 0) {
         GameUi.drawBanner(graphics, this.strings[pendingTextIndex], 32);
         pendingTextIndex = -1;
         this.captionVisible = false;
      }

      // Example: captionTimer 0 to 16 draws strengths 0 to 32, 17 to 33 holds at 32, and 34 to 50
      // falls from 32 to 0. After 51 drawn frames the caption turns off and the timer resets.
      if (this.captionVisible) {
         String text = this.caption;
         // fade in, hold, then fade out over 50 frames
         if (this.captionTimer < 17) {
            GameUi.drawBanner(graphics, text, this.captionTimer * 2);
         } else if (this.captionTimer > 33) {
            GameUi.drawBanner(graphics, text, (50 - this.captionTimer) * 2);
         } else {
            GameUi.drawBanner(graphics, text, 32);
         }

         ++this.captionTimer;
         if (this.captionTimer > 50) {
            this.captionVisible = false;
            this.captionTimer = 0;
         }
      }

   }

   /**
    * The effects are drawn over the map and actors in order: black fill, rain, snow, particles,
    * then the actors-on-black view.
    */
   public void drawEffects(Graphics graphics) {
      if (!this.overlayActive) {
         return;
      }

      if ((this.effectFlags & 1) != 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      }

      if ((this.effectFlags & 2) != 0) {
         this.drawRain(graphics);
      }

      if ((this.effectFlags & 4) != 0) {
         this.drawSnow(graphics);
      }

      if ((this.effectFlags & 16) != 0) {
         GameUi.drawParticles(graphics);
      }

      // This mode clears the full screen and redraws only the actors, slot by slot in depth order,
      // so the map is hidden but the characters stay visible.
      if ((this.effectFlags & 8) != 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);

         for (int layer = 0; layer < this.layerIndices.length; ++layer) {
            for (int i = 0; i < this.drawCount; ++i) {
               AnimSprite actor = this.sortedActors[i];
               if (actor != null && actor.drawSlot == layer) {
                  actor.draw(graphics, this.cameraX, this.cameraY);
               }
            }
         }
      }
   }

   /**
    * The arrays are created when the class is initialised, so this only rebuilds them if they have
    * been set to null.
    */
   private void initStarBuffers() {
      if (starX == null) {
         starX = new int[120];
         starY = new int[120];
         sparkSize = new int[120];
         starSpeed = new int[120];
         starKind = new byte[120];
      }

   }

   /**
    * The first call only seeds the 120 flakes and draws nothing. Later calls drift, wrap and draw
    * them in white.
    */
   private void drawSnow(Graphics graphics) {
      Random random = new Random();
      if (!snowInitialized) {
         this.initStarBuffers();

         for (int i = 0; i < 120; ++i) {
            // Random.nextInt can be negative, so % 100 ranges from -99 to 99 and a flake can start
            // up to almost a view left of or above the camera. The wrap below brings it back.
            starX[i] = random.nextInt() % 100 * this.viewWidth / 100 + this.cameraX;
            starY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
            // The horizontal drift is -1, 0 or 1 pixel per frame, and the fall is always 1.
            starSpeed[i] = random.nextInt() % 2;
            // A nonzero kind is drawn as a single point with a zero-length line; kind 0 is drawn
            // as a 1 by 1 rectangle outline, which covers two pixels each way.
            starKind[i] = (byte) (random.nextInt() % 2);
         }

         snowInitialized = true;
         return;
      }

      graphics.setColor(255, 255, 255);
      if (animating) {
         // The timer is rerolled to 13 to 27 frames, and the offset to -1 or 1; the loop rejects
         // 0.
         if (shakeTimer > 1) {
            --shakeTimer;
         } else {
            shakeTimer = 20 + random.nextInt() % 8;
            shakeOffset = random.nextInt() % 2;

            while (shakeOffset == 0) {
               shakeOffset = random.nextInt() % 2;
            }
         }
      }

      for (int i = 0; i < 120; ++i) {
         if (animating) {
            starX[i] += starSpeed[i];
            ++starY[i];
            // Positions are kept in map coordinates and wrapped into the view. Example: view 240,
            // camera 0, x 241 gives (241 + 240) % 240 = 1.
            starX[i] = (starX[i] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
            starY[i] = (starY[i] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
         }

         if (starKind[i] != 0) {
            graphics.drawLine(starX[i] - this.cameraX, starY[i] - this.cameraY, starX[i] - this.cameraX, starY[i] - this.cameraY);
         } else {
            graphics.drawRect(starX[i] - this.cameraX, starY[i] - this.cameraY, 1, 1);
         }
      }

   }

   /**
    * Like drawSnow, the first call only seeds the drops, here rainCount of them, and later calls
    * move, wrap and draw them.
    */
   private void drawRain(Graphics graphics) {
      Random random = new Random();
      if (!rainInitialized) {
         this.initStarBuffers();

         for (int i = 0; i < rainCount; ++i) {
            // Drops start in columns 8 pixels apart. They are not offset by the camera, and the
            // first wrap moves them into the view.
            starX[i] = i * 8;
            starY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
            sparkSize[i] = 10 + random.nextInt() % 6;
            // 3 plus a value from -4 to 4 gives -1 to 7, and abs turns that into 0 to 7.
            starSpeed[i] = Math.abs(3 + random.nextInt() % 5);
            // The kind ranges from -5 to 5. Only 0 makes the short drop; every other value makes
            // the long streak.
            starKind[i] = (byte) (random.nextInt() % 6);
         }

         rainInitialized = true;
         return;
      }

      graphics.setColor(15132390);
      if (animating && shakeTimer <= 1) {
         shakeTimer = 20 + random.nextInt() % 80;
         shakeOffset = Math.abs(random.nextInt() % 5);
      }

      for (int i = 0; i < rainCount; ++i) {
         if (animating) {
            // Short drops move 5 down and 3 left each frame, and long ones 7 down and 5 left.
            if (starKind[i] == 0) {
               starY[i] += 5;
               starX[i] -= 3;
            } else {
               starY[i] += 7;
               starX[i] -= 5;
            }

            starY[i] = (starY[i] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
            starX[i] = (starX[i] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
            // The roll ranges from -9 to 9. Only 9 raises the speed, while every roll below 2
            // lowers it, and the result is kept between 0 and 5, with values above 5 set to 4.
            int roll = random.nextInt() % 10;
            if (roll > 8) {
               ++starSpeed[i];
            }

            if (roll < 2) {
               --starSpeed[i];
            }

            if (starSpeed[i] < 0) {
               starSpeed[i] = 0;
            }

            if (starSpeed[i] > 5) {
               starSpeed[i] = 4;
            }
         }

         // A short drop is a one-pixel diagonal; a long drop runs 7 left and 13 down from its
         // point.
         if (starKind[i] == 0) {
            graphics.drawLine(starX[i] - this.cameraX, starY[i] - this.cameraY, starX[i] - this.cameraX - 1, starY[i] - this.cameraY + 1);
         } else {
            graphics.drawLine(starX[i] - this.cameraX, starY[i] - this.cameraY, starX[i] - this.cameraX - 7, starY[i] - this.cameraY + 13);
         }
      }

   }

   /**
    * Example: in a 240 by 320 view, a target at (500, 400) gives a desired top-left of (380, 240).
    */
   public void updateCamera() {
      if (this.cameraTarget != null) {
         this.targetX = this.cameraTarget.posX - (this.viewWidth >> 1);
         this.targetY = this.cameraTarget.posY - (this.viewHeight >> 1);
      }

      // Each axis moves at most cameraSpeed per frame toward the target and is clamped so that it
      // never overshoots.
      if (this.cameraX < this.targetX) {
         this.cameraX += this.cameraSpeed;
         if (this.cameraX > this.targetX) {
            this.cameraX = this.targetX;
         }
      }

      if (this.cameraX > this.targetX) {
         this.cameraX -= this.cameraSpeed;
         if (this.cameraX < this.targetX) {
            this.cameraX = this.targetX;
         }
      }

      if (this.cameraY < this.targetY) {
         this.cameraY += this.cameraSpeed;
         if (this.cameraY > this.targetY) {
            this.cameraY = this.targetY;
         }
      }

      if (this.cameraY > this.targetY) {
         this.cameraY -= this.cameraSpeed;
         if (this.cameraY < this.targetY) {
            this.cameraY = this.targetY;
         }
      }

      // Unless followTarget is set, the eased values are overwritten and the camera jumps to the
      // target every frame. snapCamera forces one jump even while following.
      if (this.snapCamera || !this.followTarget) {
         this.cameraX = this.targetX;
         this.cameraY = this.targetY;
         this.snapCamera = false;
      }

      // Final clamping to the scroll limits happens here, and the map is scrolled to match.
      this.moveCameraTo(this.cameraX, this.cameraY);
   }

   /**
    * Order per frame: map animation, menu keys, the per-frame trigger 3, then each active actor's
    * update, think and advanceFrame.
    */
   public void updateActors() {
      if (this.stage != null) {
         this.stage.update();
      }

      this.handleInput();
      this.runFrameTrigger();

      // Iterating downward from the count taken at the start means that actors appended during
      // this loop are not updated until the next frame.
      for (int i = this.actorCount - 1; i >= 0; --i) {
         AnimSprite actor = this.actors[i];
         if (actor.active) {
            actor.update();
            actor.think();
            actor.advanceFrame();
         }
      }

   }

   /**
    * Advances only the map and the actors' animation frames, with no input, triggers or thinking.
    * The blocking helpers walkActor and waitActor use it while they wait.
    */
   public void advanceActors() {
      if (this.stage != null) {
         this.stage.update();
      }

      for (int i = this.actorCount - 1; i >= 0; --i) {
         AnimSprite actor = this.actors[i];
         if (actor.active) {
            actor.advanceFrame();
         }
      }

   }

   public void collectActiveActors() {
      this.activeCount = 0;

      for (int i = 0; i < this.actorCount; ++i) {
         AnimSprite actor = this.actors[i];
         if (actor != null && actor.onScreen && actor.active) {
            this.activeActors[this.activeCount++] = actor;
         }
      }

      this.drawCount = 0;

      // insertion sort by y so that lower actors are drawn last
      for (int i = 0; i < this.activeCount; ++i) {
         AnimSprite actor = this.activeActors[i];
         // Only actors with visible set are drawn; onScreen is tested again even though the first
         // pass already required it.
         if (actor.onScreen && actor.visible) {
            int slot;
            // The scan stops at the first actor whose y is not smaller. Example: sorted y values
            // {10, 30} and a new actor at 30 give slot 1, so it is drawn before the existing actor
            // at 30.
            for (slot = 0; slot < this.drawCount && this.sortedActors[slot].posY < actor.posY; ++slot) {
            }

            for (int j = this.drawCount; j > slot; --j) {
               this.sortedActors[j] = this.sortedActors[j - 1];
            }

            this.sortedActors[slot] = actor;
            ++this.drawCount;
         }
      }

   }

   /**
    * The old target is kept so that playScriptBlock can restore it when a block ends.
    */
   public void setCameraTarget(AnimSprite target) {
      this.previousCameraTarget = this.cameraTarget;
      this.cameraTarget = target;
   }

   /**
    * Example: maxScrollX 400 with x 450 gives a camera x of 400, and x -20 gives minScrollX, 0 by
    * default.
    */
   public void moveCameraTo(int x, int y) {
      this.cameraX = GameUtil.clamp(x, this.minScrollX, this.maxScrollX);
      this.cameraY = GameUtil.clamp(y, this.minScrollY, this.maxScrollY);
      if (this.stage != null) {
         this.stage.scrollTo(this.cameraX, this.cameraY);
      }

   }

   /**
    * Searches from the last actor down, so the most recently added match wins. With inactiveOnly
    * set, only inactive actors qualify, which lets spawnActor and ops 22 and 23 find actors to
    * reuse.
    */
   public AnimSprite findActor(int group, boolean inactiveOnly) {
      AnimSprite found = null;

      for (int i = this.actorCount - 1; i >= 0; --i) {
         if (this.actors[i] != null && this.actors[i].group == group && (!inactiveOnly || !this.actors[i].active)) {
            found = this.actors[i];
            break;
         }
      }

      return found;
   }

   /**
    * Activates and shows the actor and moves it, keeping the old position in prevX and prevY. A
    * null actor is ignored.
    */
   public void placeActor(AnimSprite actor, int animation, int x, int y) {
      if (actor == null) {
         return;
      }

      actor.active = true;
      actor.visible = true;
      actor.onScreen = true;
      actor.setAnimation(animation, true);
      actor.prevX = actor.posX;
      actor.prevY = actor.posY;
      actor.posX = x;
      actor.posY = y;
      actor.checkLanding();
      // For the leader, an animation below 8 resets AnimSprite.phase to 0, puts it in slot 1 and
      // rebuilds the party chain. Animation 8 and above sets phase 2, mode 8 and slot 2 instead.
      if (actor == this.leader) {
         if (animation < 8) {
            AnimSprite.phase = 0;
            actor.drawSlot = 1;
            this.refreshLeader();
         } else {
            AnimSprite.phase = 2;
            this.leader.mode = 8;
            this.leader.drawSlot = 2;
         }
      }

   }

   /**
    * Reuses an inactive actor of the template's group when there is one; otherwise it appends a
    * duplicate with the next actorIndex.
    */
   public AnimSprite spawnActor(AnimSprite template, int animation, int x, int y) {
      AnimSprite actor = this.findActor(template.group, true);
      if (actor == null) {
         actor = template.duplicate();
         // The arrays grow only when full, by ten entries. Example: actorCount 12 with capacity 12
         // grows the arrays to 22.
         if (this.actors.length == this.actorCount) {
            AnimSprite[] grown = new AnimSprite[this.actorCount + 10];
            System.arraycopy(this.actors, 0, grown, 0, this.actors.length);
            this.actors = null;
            this.actors = grown;
            // collectActiveActors fills these up to actorCount, so they grow with actors.
            grown = new AnimSprite[this.actorCount + 10];
            System.arraycopy(this.activeActors, 0, grown, 0, this.activeActors.length);
            this.activeActors = grown;
            grown = new AnimSprite[this.actorCount + 10];
            System.arraycopy(this.sortedActors, 0, grown, 0, this.sortedActors.length);
            this.sortedActors = grown;
         }

         actor.actorIndex = (short) this.actorCount;
         this.actors[this.actorCount] = actor;
         ++this.actorCount;
      }

      this.placeActor(actor, animation, x, y);
      return actor;
   }

   /**
    * Blocks until the block's main track ends. Each 80 ms frame runs the tracks, updates on-screen
    * flags, animates untracked actors and draws; afterwards the code position, party and camera
    * target are restored.
    */
   public void playScriptBlock(boolean withCurtain, int blockIndex) {
      Display2 display = Game.defaultDisplay;
      Graphics graphics = display.getGraphics();
      AnimSprite.phase = 0;
      // The leader's animation is reduced modulo 8, so 13 becomes 5, and AnimSprite.phase is reset
      // to 0 before the block starts.
      this.leader.setAnimation(this.leader.animIndex % 8, false);
      this.leader.checkLanding();
      this.activeBlock = this.scriptBlocks[blockIndex];
      this.blockFrame = 0;
      this.blockDone = false;
      this.applyPositions(this.activeBlock);
      // The calling code and position are saved before the block's own code replaces them. codePos
      // starts at 1 because entry 0 of the block code is skipped.
      this.pushCode();
      this.currentCode = this.scriptCodes[blockIndex];
      this.codePos = 1;
      if (withCurtain) {
         this.closeCurtain(graphics);
      }

      if (this.partnerActor != null) {
         // The partner is moved off the map to x -100 and stays active while the block runs;
         // deactivateAtEnd is turned back on afterwards.
         this.partnerActor.deactivateAtEnd = false;
         this.partnerActor.posX = -100;
      }

      while (!this.blockDone) {
         // blockDone is set only by runTrack on the main track, so a main track without a final
         // keyframe keeps this loop running.
         long deadline = System.currentTimeMillis() + 80L;
         // blockFrame serves as the block's frame counter. It is passed as the frame and then
         // incremented, so the first frame run is 0.
         this.runTracks(this.activeBlock, this.blockFrame++);
         this.updateVisibility();
         this.advanceUntracked(this.activeBlock);
         this.drawScene(graphics);
         display.flush();

         while (deadline > System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      if (this.partnerActor != null) {
         this.partnerActor.deactivateAtEnd = true;
      }

      // When Game.gameState is 1 after the block, the method returns here and skips the curtain,
      // the code pop and the party restore.
      if (Game.gameState == 1) {
         return;
      }

      if (withCurtain) {
         this.openCurtain(graphics);
      }

      this.popCode();
      this.refreshLeader();

      // Members present in the party are shown and activated again, since tracks may have hidden
      // or deactivated them.
      for (int i = 0; i < Game.inventory.memberCount; ++i) {
         if (this.partyMembers[Game.inventory.members[i].unitType] != null) {
            this.partyMembers[Game.inventory.members[i].unitType].active = true;
            this.partyMembers[Game.inventory.members[i].unitType].visible = true;
         }
      }

      this.setCameraTarget(this.previousCameraTarget);
      if (this.leader != null) {
         this.leader.checkLanding();
      }

      Display2.releaseKeys();
   }

   /**
    * Prepares a block's tracks against the actors' current state before the block plays.
    */
   public void applyPositions(short[][] tracks) {
      for (int i = 0; i < tracks.length; ++i) {
         // Bit 0x8000 of the actor index turns a track off, and it is cleared here for every
         // track. The main track's actor becomes the camera target.
         tracks[i][0] &= ~0x8000;
         AnimSprite actor = this.actors[tracks[i][0]];
         if (i == 0) {
            this.setCameraTarget(actor);
         }

         // Entries 2 and 3 are the first keyframe's x and y, so the first keyframe always starts
         // from wherever the actor currently stands.
         tracks[i][2] = (short) actor.posX;
         tracks[i][3] = (short) actor.posY;
      }

   }

   /**
    * Under the black-screen effect the bars appear at once. Otherwise they grow 2 pixels per 60 ms
    * frame to a sixth of the view height. Example: a 320 view reaches 53 in 27 steps, with the
    * last step clamped from 54.
    */
   public void closeCurtain(Graphics graphics) {
      this.curtainHeight = 0;
      if ((this.effectFlags & 1) != 0) {
         this.curtainHeight = this.viewHeight / 6;
         return;
      }

      while (this.curtainHeight < this.viewHeight / 6) {
         this.curtainHeight += 2;
         if (this.curtainHeight > this.viewHeight / 6) {
            this.curtainHeight = this.viewHeight / 6;
         }

         this.drawScene(graphics);
         Game.defaultDisplay.flush();
         GameUtil.sleep(60L);
      }

   }

   /**
    * Shrinks the bars 2 pixels per 60 ms frame down to zero; under the black screen they are
    * removed at once.
    */
   public void openCurtain(Graphics graphics) {
      if ((this.effectFlags & 1) != 0) {
         this.curtainHeight = 0;
         return;
      }

      while (this.curtainHeight > 0) {
         this.curtainHeight -= 2;
         if (this.curtainHeight < 0) {
            this.curtainHeight = 0;
         }

         this.drawScene(graphics);
         Game.defaultDisplay.flush();
         GameUtil.sleep(60L);
      }

   }

   /**
    * On-screen actors that no track drives still animate here. Tracked actors get their frames
    * from playAnimation in runTrack instead.
    */
   public void advanceUntracked(short[][] tracks) {
      for (int i = 0; i < this.actorCount; ++i) {
         if (this.actors[i].onScreen) {
            int listed = 0;

            for (int j = 0; j < tracks.length; ++j) {
               // Matches on actorIndex, which applyPositions has already cleared of the 0x8000
               // bit.
               if (this.actors[i].actorIndex == tracks[j][0]) {
                  listed = 1;
                  break;
               }
            }

            if (listed == 0) {
               this.actors[i].advanceFrame();
            }
         }
      }

   }

   /**
    * Actors with flag 2048 keep their onScreen value. For the others, onScreen is true when their
    * box overlaps the view. Example: camera x 100 and view 240 keep an actor whose box spans x 330
    * to 350, because 330 is at most 340.
    */
   public void updateVisibility() {
      this.updateCamera();

      for (int i = 0; i < this.actorCount; ++i) {
         if ((this.actors[i].flags & 2048) == 0) {
            this.actors[i].onScreen = this.actors[i].posX + this.actors[i].getBoxRight() >= this.cameraX && this.actors[i].posX + this.actors[i].getBoxLeft() <= this.cameraX + this.viewWidth && this.actors[i].posY + this.actors[i].getBoxBottom() >= this.cameraY && this.actors[i].posY + this.actors[i].getBoxTop() <= this.cameraY + this.viewHeight;
         }
      }

   }

   /**
    * Every track is run on the same frame number, and only track 0 is marked as the main track.
    */
   public void runTracks(short[][] tracks, int frame) {
      if (this.stage != null) {
         this.stage.update();
      }

      for (int i = 0; i < tracks.length; ++i) {
         boolean isMain;
         if (i == 0) {
            isMain = true;
         } else {
            isMain = false;
         }

         this.runTrack(tracks[i], frame, isMain);
      }

   }

   // a track is the actor index followed by keyframes of five values: frame, x, y, flags|animation, op
   public void runTrack(short[] track, int frame, boolean isMain) {
      // A track whose actor index has bit 0x8000 set is skipped.
      if ((track[0] & 0x8000) != 0) {
         return;
      }

      AnimSprite actor = this.actors[track[0]];
      int current = -1;
      int next = -1;

      // current ends as the last keyframe at or before frame, and next as the first one after it.
      // Example: keyframes at frames 0, 10 and 20 with frame 12 give the keyframe at 10 and the
      // keyframe at 20.
      for (int i = 1; i < track.length; i += 5) {
         if (frame < track[i + 0]) {
            next = i;
            break;
         }

         current = i;
      }

      // State bits are: 0x4000 deactivates the actor, 0x8000 clears visible (otherwise visible and
      // onScreen are set), 0x2000 sets flipX, 0x1000 sets flipY. The low byte is the
      // animation.
      short state = track[current + 3];
      if ((state & 0x4000) != 0) {
         actor.active = false;
      }

      if ((state & 0x8000) != 0) {
         actor.visible = false;
      } else {
         actor.visible = true;
         actor.onScreen = true;
      }

      if ((state & 0x2000) != 0) {
         actor.flipX = true;
      } else {
         actor.flipX = false;
      }

      if ((state & 0x1000) != 0) {
         actor.flipY = true;
      } else {
         actor.flipY = false;
      }

      int x = actor.posX;
      int y = actor.posY;
      // Each frame moves the actor by the remaining distance divided by the frames left, using
      // integer division. Example: x 100 toward 130 with 3 frames left gives 110, then 120, then
      // 130.
      if (next > 0) {
         x += (track[next + 1] - x) / (track[next + 0] - frame);
         y += (track[next + 2] - y) / (track[next + 0] - frame);
      }

      // The animation is taken from the low byte, and the elapsed frames since the keyframe let
      // the animation stay in step with the track.
      actor.playAnimation(track[current + 3] & 0xff, frame - track[current + 0]);
      actor.posX = x;
      actor.posY = y;
      // An op fires only on the exact keyframe frame, and it takes the next line/op pair from the
      // block code. Keyframe ops across all tracks must therefore be stored in the order they
      // fire.
      if (track[current + 4] > -1 && frame == track[current + 0]) {
         short line = this.currentCode[this.codePos++];
         this.executeOp(this.currentCode[this.codePos++]);
      }

      // The main track ends the block when it has no later keyframe. Keyframes one frame apart
      // force a map redraw.
      if (isMain) {
         if (next < 0) {
            this.blockDone = true;
         } else if (track[next + 0] - track[current + 0] <= 1) {
            this.stage.forceRedraw = true;
         }
      }

   }

   /**
    * Runs every trigger that lists the id, in table order; a trigger that lists the id twice runs
    * twice. Ids used in this code include 0 at init, 1 at intro, 2 at exit, 3 each frame, 8 on
    * fire and 12 after a battle.
    */
   public void runTriggers(int triggerId) {
      if (this.triggerIds == null) {
         return;
      }

      for (int i = 0; i < this.triggerIds.length; ++i) {
         for (int j = 0; j < this.triggerIds[i].length; ++j) {
            // Each run saves the current code, starts the trigger's code at position 0 with
            // stopped cleared, and restores the saved code afterwards.
            if (triggerId == this.triggerIds[i][j]) {
               this.pushCode();
               this.currentCode = this.triggerCodes[i];
               this.codePos = 0;
               this.stopped = false;
               this.runBlock();
               this.popCode();
            }
         }
      }

   }

   /**
    * Must be paired with popCode. Depth is not checked, so more than eight nested pushes overruns
    * the stacks.
    */
   public void pushCode() {
      this.codeStack[this.stackDepth] = this.currentCode;
      this.posStack[this.stackDepth] = this.codePos;
      ++this.stackDepth;
   }

   public void popCode() {
      --this.stackDepth;
      this.currentCode = this.codeStack[this.stackDepth];
      this.codePos = this.posStack[this.stackDepth];
   }

   /**
    * A block is a condition followed by a count and that many line/op pairs. The loop ends early
    * once op 36 sets stopped.
    */
   public void runBlock() {
      if (!this.evalCondition()) {
         return;
      }

      int count = this.readCode();

      for (int i = 0; i < count && !this.stopped; ++i) {
         short line = this.currentCode[this.codePos++];
         this.executeOp(this.currentCode[this.codePos++]);
      }

   }

   // 0: comparison of two operands, 1: all sub-conditions, otherwise: any sub-condition
   public boolean evalCondition() {
      int kind = this.readCode();
      boolean result;
      // Layout: kind, left operand as two codes, comparison, right operand as two codes. Example:
      // {0, 2, 5, 3, 0, 10} tests Game.vars[5] > 10.
      if (kind == 0) {
         int left = this.readOperand();
         int comparison = this.readCode();
         int right = this.readOperand();
         switch (comparison) {
         case 0:
            result = left == right;
            break;
         case 1:
            result = left != right;
            break;
         case 2:
            result = left < right;
            break;
         case 3:
            result = left > right;
            break;
         case 4:
            result = left <= right;
            break;
         case 5:
            result = left >= right;
            break;
         default:
            result = false;
            break;
         }
      } else if (kind == 1) {
         result = true;
         int count = this.readCode();

         // Every sub-condition is evaluated even after one fails, because each must consume its
         // codes to leave codePos at the right place.
         for (int i = 0; i < count; ++i) {
            if (!this.evalCondition()) {
               result = false;
            }
         }
      } else {
         result = false;
         int count = this.readCode();

         for (int i = 0; i < count; ++i) {
            if (this.evalCondition()) {
               result = true;
            }
         }
      }

      return result;
   }

   /**
    * Every read advances codePos, so all decoding depends on each op reading exactly its own
    * codes.
    */
   public int readCode() {
      return this.currentCode[this.codePos++];
   }

   /**
    * Only an operand value of exactly 1 counts as true; 2 or -1 are false.
    */
   public boolean readBool() {
      return this.readOperand() == 1;
   }

   // source 1 reads a special value, source 2 a script variable, anything else is a literal
   public int readValue(int source, int value) {
      // Example: a (source, value) of (2, 7) reads Game.vars[7], (1, 0) reads frameCount, and (0,
      // 7) is the literal 7.
      switch (source) {
      case 1:
         return this.readSpecial(value);
      case 2:
         return Game.vars[value];
      default:
         return value;
      }
   }

   public int readOperand() {
      return this.readValue(this.readCode(), this.readCode());
   }

   /**
    * Skips the source code and returns the slot number; unlike op 1, the source is not checked.
    */
   public int readSlot() {
      this.readCode();
      return this.readCode();
   }

   /**
    * Stores into Game.vars whatever the source code is.
    */
   public void writeSlot(int value) {
      this.readCode();
      int slot = this.readCode();
      Game.vars[slot] = value;
   }

   public int readSpecial(int key) {
      switch (key) {
      case 0:
         return this.frameCount;
      case 1:
         return this.slotA;
      case 2:
         return this.slotB;
      case 3:
         return this.slotC;
      case 4:
         return this.slotD;
      case 5:
         return this.slotE;
      case 6:
         return this.slotF;
      case 7:
         return this.slotG;
      case 8:
         return this.slotH;
      case 9:
         return this.slotI;
      case 10:
      case 11:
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
      case 22:
      case 23:
         // Subtraction binds tighter than the shift, so key 12 tests key bit 1 << 2 = 4.
         if (Display2.isKeyDown(1 << key - 10)) {
            return 1;
         }

         return 0;
      // Keys 24 and 25 report the fixed 240 by 320 screen size rather than the view size.
      case 24:
         return 240;
      case 25:
         return 320;
      case 26:
         return 0;
      case 27:
         return 0;
      case 28:
         return 0;
      case 29:
         return 0;
      case 30:
         if (Game.travelUnlocked) {
            return 1;
         }

         return 0;
      case 31:
         return hasMemberNamed("墨离");
      case 32:
         return (Game.purchasedFlags & 1) != 0 ? 1 : 0;
      // An unknown key comes back as the key itself, so it acts like a literal.
      default:
         return key;
      }
   }

   /**
    * Returns 1 when any party member's name equals the given name, else 0. Members are cast to
    * Hero.
    */
   public static int hasMemberNamed(String name) {
      BattleUnit[] members = new BattleUnit[Game.inventory.memberCount];

      for (int i = 0; i < members.length; ++i) {
         members[i] = Game.inventory.members[i];
      }

      for (int i = 0; i < members.length; ++i) {
         if (((Hero) members[i]).name.equals(name)) {
            return 1;
         }
      }

      return 0;
   }

   public void advanceCode(int count) {
      this.codePos += count;
   }

   /**
    * Skips a list: a source code, a count, then for each entry a size in bytes followed by that
    * many bytes of codes. Example: sizes 6 and 4 skip three and then two codes.
    */
   public void skipArray() {
      this.readCode();
      int count = this.readCode();

      for (int i = 0; i < count; ++i) {
         // The size code itself is read first, so the skip starts at the op code that follows it.
         this.advanceCode(this.readCode() >> 1);
      }

   }

   /**
    * Each op reads its own operands from currentCode. Java evaluates arguments left to right, so
    * in calls like placeActor the operands are taken in the order they are stored.
    */
   public void executeOp(int op) {
      switch (op) {
      case 0: {
         int value = this.readOperand();
         // -1 waits for a key, -2 hands control back to the leader and the camera to it, and any
         // other value sleeps that many milliseconds.
         if (value == -1) {
            Display2.waitKey();
            return;
         }

         if (value == -2) {
            if (this.leader != null) {
               this.leader.mode = 0;
               this.leader.checkLanding();
            }

            this.refreshLeader();
            this.setCameraTarget(this.leader);
            break;
         }

         GameUtil.sleep((long) value);
         break;
      }
      case 1: {
         int source = this.readCode();
         int slot = this.readCode();
         // Only a variable destination (source 2) is written; any other source skips the value
         // operand's two codes. Either way, conditional actors are re-evaluated.
         if (source == 2) {
            Game.vars[slot] = this.readOperand();
            // Writing any variable while Game.vars[131] is 2 or more sets bit 1 of
            // Game.unlockFlags.
            if (Game.vars[131] >= 2) {
               Game.unlockFlags |= 1;
            }
         } else {
            this.advanceCode(2);
         }

         this.refreshConditions();
         break;
      }
      case 2: {
         int source = this.readCode();
         int slot = this.readCode();
         if (source == 2) {
            // The two operands are read in order and passed as the bounds of randomRange. A
            // non-variable destination skips both operands, four codes.
            int value = GameUtil.randomRange(this.readOperand(), this.readOperand());
            Game.vars[slot] = value;
            break;
         }

         this.advanceCode(4);
         break;
      }
      case 3: {
         int source = this.readCode();
         int slot = this.readCode();
         if (source == 2) {
            // The operands are left, operator and right, as arith expects. A non-variable
            // destination skips all three, six codes.
            int value = this.arith(this.readOperand(), this.readOperand(), this.readOperand());
            Game.vars[slot] = value;
            break;
         }

         this.advanceCode(6);
         break;
      }
      case 4: {
         // The first code is skipped, then the condition is read, then the then-list and the
         // else-list, each with a leading code and a count.
         this.readCode();
         boolean passed = this.evalCondition();
         if (passed) {
            this.readCode();
            int count = this.readCode();

            for (int i = 0; i < count && !this.stopped; ++i) {
               this.readCode();
               this.executeOp(this.readCode());
            }

            // skipArray uses the size before each op, so the branch that is not taken is jumped
            // over without being run.
            this.skipArray();
            break;
         }

         this.skipArray();
         this.readCode();
         int count = this.readCode();

         for (int i = 0; i < count && !this.stopped; ++i) {
            this.readCode();
            this.executeOp(this.readCode());
            if (this.stopped) {
               break;
            }
         }
         break;
      }
      case 5:
         this.setCameraTarget(this.actors[this.readOperand()]);
         break;
      case 6:
         this.leader = this.actors[this.readOperand()];
         this.setCameraTarget(this.leader);
         break;
      case 7: {
         // Operand order: actor index, animation, x, y.
         int index = this.readOperand();
         this.placeActor(this.actors[index], this.readOperand(), this.readOperand(), this.readOperand());
         break;
      }
      case 8: {
         int index = this.readOperand();
         this.actors[index].active = true;
         this.actors[index].visible = true;
         this.actors[index].setAnimation(this.readOperand(), false);
         break;
      }
      case 9: {
         this.readCode();
         int slot = this.readCode();
         // The destination is two codes (source, slot); the slot receives the animation index of
         // the given actor.
         int animation = this.actors[this.readOperand()].animIndex;
         Game.vars[slot] = animation;
         break;
      }
      case 10: {
         int index = this.readOperand();
         this.actors[index].prevX = this.actors[index].posX;
         this.actors[index].prevY = this.actors[index].posY;
         this.actors[index].posX = this.readOperand();
         this.actors[index].posY = this.readOperand();
         break;
      }
      case 11: {
         this.readCode();
         int slotX = this.readCode();
         this.readCode();
         int slotY = this.readCode();
         int index = this.readOperand();
         Game.vars[slotX] = this.actors[index].posX;
         Game.vars[slotY] = this.actors[index].posY;
         break;
      }
      case 12: {
         int index = this.readOperand();
         this.actors[index].setFlag(this.readOperand(), this.readOperand() != 0);
         break;
      }
      case 13: {
         this.readCode();
         int slot = this.readCode();
         int value = this.actors[this.readOperand()].getFlag(this.readOperand()) ? 1 : 0;
         Game.vars[slot] = value;
         break;
      }
      case 14:
         this.actors[this.readOperand()].setParam(this.readOperand(), this.readOperand());
         break;
      case 15: {
         this.readCode();
         int slot = this.readCode();
         short value = this.actors[this.readOperand()].getParam(this.readOperand());
         Game.vars[slot] = value;
         break;
      }
      // Starts a non-blocking move: flag 10 is set and the velocity sign on each axis points
      // toward the target. Example: speed -3 toward a larger x gives velX 3.
      case 16: {
         int index = this.readOperand();
         this.actors[index].setFlag(10, true);
         this.actors[index].targetX = this.readOperand();
         this.actors[index].targetY = this.readOperand();
         this.actors[index].speed = this.readOperand();
         if (this.actors[index].posX < this.actors[index].targetX) {
            this.actors[index].velX = Math.abs(this.actors[index].speed);
         } else {
            this.actors[index].velX = -Math.abs(this.actors[index].speed);
         }

         if (this.actors[index].posY < this.actors[index].targetY) {
            this.actors[index].velY = Math.abs(this.actors[index].speed);
            break;
         }

         this.actors[index].velY = -Math.abs(this.actors[index].speed);
         break;
      }
      case 17: {
         int index = this.readOperand();
         this.actors[index].setFlag(10, true);
         this.actors[index].targetX = this.readOperand();
         this.actors[index].targetY = this.readOperand();
         this.actors[index].speed = this.readOperand();
         if (this.actors[index].posX < this.actors[index].targetX) {
            this.actors[index].velX = Math.abs(this.actors[index].speed);
         } else {
            this.actors[index].velX = -Math.abs(this.actors[index].speed);
         }

         if (this.actors[index].posY < this.actors[index].targetY) {
            this.actors[index].velY = Math.abs(this.actors[index].speed);
         } else {
            this.actors[index].velY = -Math.abs(this.actors[index].speed);
         }

         // Unlike op 16, this call blocks until the actor clears flag bit 10. Each step is redrawn
         // every 60 ms.
         this.walkActor(this.actors[index]);
         break;
      }
      case 18: {
         // Shows and restarts the actor's animation, then blocks in waitActor until that animation
         // finishes.
         int index = this.readOperand();
         this.actors[index].active = true;
         this.actors[index].visible = true;
         this.actors[index].setAnimation(this.readOperand(), true);
         this.waitActor(this.actors[index]);
         break;
      }
      case 19:
         this.spawnActor(this.actors[this.readOperand()], this.readOperand(), this.readOperand(), this.readOperand());
         break;
      case 20:
         this.spawnActor(this.actors[this.readOperand()], this.readOperand(), this.readOperand(), this.readOperand());
         break;
      case 21:
         this.actors[this.readOperand()].setActive(false);
         break;
      case 22: {
         this.readCode();
         int slot = this.readCode();
         // Stores the actorIndex of an inactive actor sharing the given actor's group, or -1 when
         // there is none.
         AnimSprite found = this.findActor(this.actors[this.readOperand()].group, true);
         short index = found == null ? (short) -1 : found.actorIndex;
         Game.vars[slot] = index;
         break;
      }
      case 23: {
         this.readCode();
         int slot = this.readCode();
         AnimSprite found = this.findActor(this.readOperand(), true);
         short index = found == null ? (short) -1 : found.actorIndex;
         Game.vars[slot] = index;
         break;
      }
      case 24:
         // The first operand asks for curtains when it equals 1; the second is the block index.
         this.playScriptBlock(this.readOperand() == 1, this.readOperand());
         break;
      case 25:
         AnimSprite.phase = 0;
         Game.changeScene(this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand());
         break;
      case 26: {
         this.drawScene(Game.screenGraphics);
         // The speaker string index comes first, then the actor index, portrait frame and text
         // string index.
         String speaker = this.strings[this.readOperand()];
         this.showDialog(this.readOperand(), this.readOperand(), speaker, this.strings[this.readOperand()]);
         break;
      }
      case 27: {
         this.drawScene(Game.screenGraphics);
         // The first operand is read and dropped so that the codes stay aligned; the text is then
         // shown with color -1.
         this.readOperand();
         int color = -1;
         String text = this.strings[this.readOperand()];
         GameUi.showMessage(Game.screenGraphics, text, color, 1);
         break;
      }
      case 28: {
         this.drawScene(Game.screenGraphics);
         int textMode = this.readOperand();
         // The box is 150 pixels square and centred. Example: a 240 by 320 view places it at (45,
         // 85).
         int size = Math.min(150, 240);
         GameUi.drawTypewriter(this, Game.screenGraphics, this.strings[this.readOperand()], 100, textMode, (this.viewWidth - size) / 2, (this.viewHeight - size) / 2, size, size, Display2.lineHeight, Display2.lineHeight);
         break;
      }
      case 29:
         for (int i = 0; i < 9; ++i) {
            this.readOperand();
         }
         break;
      case 30:
         this.showActorDetail(this.readOperand(), this.readOperand());
         break;
      case 31:
      case 32:
         // Op 31 reveals the scene and op 32 covers it; the operand is the mode passed to
         // transition.
         this.transition(op == 31, this.readOperand());
         break;
      case 33:
         Display2.shakePower = this.readOperand();
         GameUtil.vibrate2(500);
         break;
      case 34:
      case 35: {
         // The operand is a bit number. Example: 2 sets value 4, snow. Op 34 adds the bit and
         // shows one frame at once; op 35 removes it, and the overlay turns off when no bits
         // remain.
         int bit = this.readOperand();
         if (op == 34) {
            this.effectFlags |= 1 << bit;
            this.overlayActive = true;
            if ((this.effectFlags & 16) != 0) {
               GameUi.initParticles();
            }

            this.drawScene(Game.screenGraphics);
            Game.defaultDisplay.flush();
            GameUtil.sleep(50L);
            break;
         }

         this.effectFlags &= ~(1 << bit);
         if (this.effectFlags == 0) {
            this.overlayActive = false;
         }
         break;
      }
      case 36:
         this.readOperand();
         // The operand is read and ignored. Setting stopped ends the enclosing runBlock or op 4
         // list after this op.
         this.stopped = true;
         break;
      case 37: {
         int source = this.readCode();
         int slot = this.readCode();
         if (source == 2) {
            this.advanceCode(2);
            this.readOperand();
            this.drawScene(Game.screenGraphics);
            // The result of the choice is stored only for a variable destination; the skipped
            // codes keep the layout aligned.
            Game.vars[slot] = GameUi.chooseSlotAction(0, this.strings[this.readOperand()], this.strings[this.readOperand()], false, null);
            break;
         }

         this.advanceCode(6);
         break;
      }
      case 38: {
         int source = this.readCode();
         int slot = this.readCode();
         if (source == 2) {
            int value = GameUi.scrollTextPage(Game.screenGraphics, this.strings[this.readOperand()], false) ? 1 : 0;
            Game.vars[slot] = value;
            break;
         }

         this.advanceCode(2);
         break;
      }
      case 39:
         Game.applyOptions();
         if (GameUtil.soundEnabled) {
            GameUtil.playSound(GameUtil.currentSoundId, GameUtil.looping);
            break;
         }

         GameUtil.stopSound();
         break;
      case 40:
         GameUtil.playSound(this.readOperand(), this.readOperand() == 0);
         break;
      case 41: {
         int sceneId = this.readOperand();
         String text = this.strings[this.readOperand()];
         if (sceneId < 0) {
            GameUi.showCgScene(sceneId, text);
         }
         break;
      }
      case 42: {
         int slot = this.readSlot();
         String text = this.strings[this.readOperand()];
         int bit = this.readOperand();
         Game.vars[slot] = 0;
         // The slot becomes 1 when the purchase bit is already set or the purchase succeeds. Bit 0
         // asks for purchase 6 and any other bit for 15.
         if ((Game.purchasedFlags & 1 << bit) != 0) {
            Game.vars[slot] = 1;
            break;
         }

         if (Game.purchase(bit == 0 ? 6 : 15)) {
            Game.vars[slot] = 1;
         }
         break;
      }
      case 43:
         // The string holds a decimal number, and 1 is subtracted from it before showHint.
         GameUtil.showHint(Integer.parseInt(this.strings[this.readOperand()]) - 1);
         break;
      case 46:
      case 47:
         GameUi.showCredits(Game.screenGraphics, this.strings[this.readOperand()], op == 47);
         break;
      case 48:
         Game.saveProgress();
         break;
      case 50:
         GameUi.drawCreditsPage(Game.screenGraphics, this.strings[this.readOperand()], 16711680, true, false);
         Game.changeScene(0, -1, -1, -1);
         break;
      case 51: {
         int slot = this.readSlot();
         Equipment item = Game.heroes[this.readOperand()].getEquipAt(0);
         if (item == null) {
            Game.vars[slot] = -1;
            break;
         }

         Game.vars[slot] = item.id;
         break;
      }
      case 52:
         Game.heroes[this.readOperand()].unequipSlot(0);
         break;
      case 53: {
         int slot = this.readSlot();
         short rank = Game.heroes[this.readOperand()].rank;
         Game.vars[slot] = rank;
         break;
      }
      case 54:
         Game.heroes[this.readOperand()].rank += this.readOperand();
         break;
      case 55:
         this.writeSlot(Game.inventory.getGold());
         break;
      case 56:
         Game.inventory.addGold(this.readOperand());
         break;
      case 57: {
         int slot = this.readSlot();
         Hero hero = Game.heroes[this.readOperand()];
         int value = -1;
         // Stat codes 0 to 3 and 5 to 7 pick a base stat; 4 and unknown codes store -1.
         switch (this.readOperand()) {
         case 0:
            value = hero.baseAttackMax;
            break;
         case 1:
            value = hero.baseAttackMin;
            break;
         case 2:
            value = hero.baseMaxHp;
            break;
         case 3:
            value = hero.baseMaxMp;
            break;
         case 5:
            value = hero.baseSpeed;
            break;
         case 6:
            value = hero.baseLuck;
            break;
         case 7:
            value = hero.baseAgility;
            break;
         default:
            break;
         }

         Game.vars[slot] = value;
         break;
      }
      case 58: {
         BattleUnit unit = Game.heroes[this.readOperand()];
         int stat = this.readOperand();
         int amount = this.readOperand();
         int inParty = 0;

         for (int i = 0; i < Game.inventory.memberCount; ++i) {
            if (unit.unitType == Game.inventory.members[i].unitType) {
               inParty = 1;
               break;
            }
         }

         // The stat is changed only when the hero is currently in the party, and then the derived
         // stats are recalculated.
         if (inParty != 0) {
            switch (stat) {
            case 0:
               unit.baseAttackMax += amount;
               break;
            case 1:
               unit.baseAttackMin += amount;
               break;
            case 2:
               unit.baseMaxHp += amount;
               break;
            case 3:
               unit.baseMaxMp += amount;
               break;
            case 5:
               unit.baseSpeed += amount;
               break;
            case 6:
               unit.baseLuck += amount;
               break;
            case 7:
               unit.baseAgility += amount;
               break;
            default:
               break;
            }

            unit.recalculateStats();
         }
         break;
      }
      case 59: {
         int slot = this.readSlot();
         int count = Game.inventory.getCount(this.readOperand(), this.readOperand());
         Game.vars[slot] = count;
         break;
      }
      case 60: {
         int kind = this.readOperand();
         int itemId = this.readOperand();
         int amount = this.readOperand();
         switch (kind) {
         case 0:
            if (amount < 0) {
               Game.inventory.removeGear((short) itemId, -amount);
               break;
            }

            Game.inventory.addGear(itemId, amount);
            Game.gearSeen[itemId] = true;
            break;
         case 1:
            if (amount < 0) {
               Game.inventory.removeItem(itemId, -amount);
               break;
            }

            Game.inventory.addItem(itemId, amount);
            break;
         default:
            break;
         }
         break;
      }
      case 61:
         Game.heroes[this.readOperand()].exp += this.readOperand();
         break;
      case 62:
         Game.heroes[this.readOperand()].learnSkill((short) this.readOperand());
         break;
      case 63: {
         int slot = this.readSlot();
         int battleId = this.readOperand();
         String firstName = this.strings[this.readOperand()];
         String secondName = this.strings[this.readOperand()];
         int firstValue = this.readOperand();
         int secondValue = this.readOperand();
         int extra = this.readOperand();
         int flags = 0;
         // Ten boolean operands in order set battle flag bits 2, 8, 4, then 0x10 through 0x400.
         if (this.readBool()) {
            flags |= 2;
         }

         if (this.readBool()) {
            flags |= 8;
         }

         if (this.readBool()) {
            flags |= 4;
         }

         if (this.readBool()) {
            flags |= 0x10;
         }

         if (this.readBool()) {
            flags |= 0x20;
         }

         if (this.readBool()) {
            flags |= 0x40;
         }

         if (this.readBool()) {
            flags |= 0x80;
         }

         if (this.readBool()) {
            flags |= 0x100;
         }

         if (this.readBool()) {
            flags |= 0x200;
         }

         if (this.readBool()) {
            flags |= 0x400;
         }

         this.flashScreen(Game.screenGraphics, 5, 0);
         GameUi.drawLoading(5);
         Battle battle = new Battle();
         battle.setup(firstName, firstValue, secondValue, secondName);
         // A result of 2 without Battle flags 0x40 or 0x200 returns to scene 0 and moves the
         // leader to y -19000. Otherwise the party is restored or revived.
         int result = battle.run(battleId, flags, extra);
         if ((Battle.gameFlags & 0x400) != 0) {
            Game.inventory.restoreParty();
         }

         if (result == 2) {
            if ((Battle.gameFlags & 0x40) == 0 && (Battle.gameFlags & 0x200) == 0) {
               Game.changeScene(0, -1, -1, -1);
               this.leader.posY = -19000;
               GameUi.showToast("胜败乃兵家常事，大侠请重新来过。");
               break;
            }

            if ((Battle.gameFlags & 0x400) != 0) {
               Game.inventory.restoreParty();
            } else {
               Game.inventory.reviveParty();
            }
         }

         // Trigger 12 runs before the result is stored, so trigger code still sees the slot's old
         // value.
         this.runTriggers(12);
         Game.vars[slot] = result;
         break;
      }
      case 64:
         for (int i = 0; i < Game.inventory.memberCount; ++i) {
            Game.inventory.members[i].fullHeal();
         }
         break;
      case 65:
         this.openShop(this.readOperand());
         break;
      case 66: {
         int slot = this.readSlot();
         // Example: with 3 members, operand 2 stores 1 and operand 3 stores 0.
         int value = this.readOperand() < Game.inventory.memberCount ? 1 : 0;
         Game.vars[slot] = value;
         break;
      }
      case 67:
         Game.sceneLabel = this.strings[this.readOperand()];
         Game.sceneLabelValue = this.readOperand();
         break;
      case 68: {
         AnimSprite.phase = 0;
         this.leader.checkLanding();
         int memberId = this.readOperand();
         Game.inventory.recruitMember(memberId);
         this.refreshLeader();
         break;
      }
      case 69: {
         int memberId = this.readOperand();
         Game.inventory.dismissMember((short) memberId);
         this.refreshLeader();
         break;
      }
      case 70: {
         int index = this.readOperand();
         boolean enabled = this.readBool();
         if (index >= 0 && index < Game.heroes.length) {
            Game.heroes[index].enabled = enabled;
         }
         break;
      }
      case 71:
         this.captionTimer = 0;
         this.captionVisible = true;
         break;
      case 72:
         this.readOperand();
         break;
      case 73: {
         int slot = this.readSlot();
         int value = 0;
         switch (this.readOperand()) {
         case 0:
            value = Game.statTotal;
            break;
         case 1:
            value = Game.statUsed;
            break;
         case 2:
            value = Game.statTotal - Game.statUsed;
            break;
         case 3:
            value = Game.statBonus;
            break;
         case 4:
            value = Game.statRecord;
            break;
         default:
            break;
         }

         Game.vars[slot] = value;
         break;
      }
      case 74:
         for (int i = 0; i < this.actorCount; ++i) {
            if ((this.actors[i].flags & 2048) != 0) {
               this.actors[i].active = false;
            }
         }
         break;
      case 75: {
         int slot = this.readSlot();
         short level = Game.heroes[this.readOperand()].level;
         Game.vars[slot] = level;
         break;
      }
      case 76:
         this.readOperand();
         break;
      case 77: {
         boolean visible = this.readOperand() == 1;

         for (int i = 0; i < this.actorCount; ++i) {
            if ((this.actors[i].flags & 2048) != 0) {
               this.actors[i].visible = visible;
            }
         }
         break;
      }
      case 78: {
         int mode = this.readOperand();
         // Only mode 1 asks for travel access, and only when travel is still locked and
         // Game.vars[0] is at least 20.
         if (mode == 0 || mode != 1 || Game.travelUnlocked || Game.vars[0] < 20) {
            break;
         }

         this.canTraverse();
         break;
      }
      case 79: {
         int slot = this.readSlot();
         int value = Game.fetchValue(1);
         Game.vars[slot] = value;
         break;
      }
      case 80:
         // Fills the next script actor, wrapping to the first after the last. Operand order: x, y,
         // params[0], params[1].
         if (this.scriptActorIndex >= this.scriptActors.length) {
            this.scriptActorIndex = 0;
         }

         this.scriptActors[this.scriptActorIndex].posX = this.readOperand();
         this.scriptActors[this.scriptActorIndex].posY = this.readOperand();
         this.scriptActors[this.scriptActorIndex].params[0] = (short) this.readOperand();
         this.scriptActors[this.scriptActorIndex].params[1] = (short) this.readOperand();
         // params[0] of 1 shows animation 28. 2 is gear and picks 0, 4, 20 or 31 by category, and
         // 3 is an item and shows 30. A weight other than -1 overrides the animation.
         if (this.scriptActors[this.scriptActorIndex].params[0] == 1) {
            this.scriptActors[this.scriptActorIndex].setAnimation(28, true);
         } else if (this.scriptActors[this.scriptActorIndex].params[0] == 2) {
            Equipment gear = ItemTable.loadItem(0, this.scriptActors[this.scriptActorIndex].params[1]);
            if (gear.category == 0) {
               this.scriptActors[this.scriptActorIndex].setAnimation(0, true);
            } else if (gear.category == 1) {
               this.scriptActors[this.scriptActorIndex].setAnimation(4, true);
            } else if (gear.category == 2) {
               this.scriptActors[this.scriptActorIndex].setAnimation(20, true);
            } else if (gear.category == 3) {
               this.scriptActors[this.scriptActorIndex].setAnimation(31, true);
            }

            if (gear.weight != -1) {
               this.scriptActors[this.scriptActorIndex].setAnimation(gear.weight, true);
            }
         } else if (this.scriptActors[this.scriptActorIndex].params[0] == 3) {
            Equipment item = ItemTable.loadItem(1, this.scriptActors[this.scriptActorIndex].params[1]);
            this.scriptActors[this.scriptActorIndex].setAnimation(30, true);
            if (item.weight != -1) {
               this.scriptActors[this.scriptActorIndex].setAnimation(item.weight, true);
            }
         }

         ++this.scriptActorIndex;
         break;
      case 81: {
         int skillId = this.readOperand();
         Game.skillUnlocked[skillId] = true;
         Equipment item = ItemTable.loadItem(1, skillId);
         if (item.category == 5) {
            Game.skillUnlocked[skillId] = true;
            GameUi.showMessage(Game.screenGraphics, new StringBuffer().append("#1").append(item.name).append("#0已解封").toString(), 10, 0);
         }
         break;
      }
      case 82: {
         int skillId = this.readOperand();
         Game.skillLearned[skillId] = true;
         Equipment item = ItemTable.loadItem(1, skillId);
         if (item.category == 6) {
         }

         if (item.category == 5) {
            GameUi.showMessage(Game.screenGraphics, new StringBuffer().append("#1").append(item.name).append("#0已解封").toString(), 10, 0);
         }

         // The skill is marked unlocked whatever the loaded item's category; a category of 5 also
         // shows the unsealed message.
         Game.skillUnlocked[skillId] = true;
         break;
      }
      case 83: {
         int count = this.readOperand();

         for (int i = 0; i < count; ++i) {
            Renderer.drawBackground(Game.screenGraphics);
            GameUi.presentFrame();
         }
         break;
      }
      case 84: {
         int storyId = this.readOperand();
         boolean flag = this.readOperand() == 1;
         String text = this.strings[this.readOperand()];
         GameUi.showStoryScene(Game.screenGraphics, storyId, flag, text);
         break;
      }
      case 85: {
         String text = this.strings[this.readOperand()];
         GameUi.showScrollingImage(Game.screenGraphics, text);
         break;
      }
      case 86:
         GameUi.drawExtra(Game.screenGraphics);
         break;
      case 87: {
         boolean flag = this.readOperand() == 1;
         GameUi.setSceneAnimating(Game.screenGraphics, flag);
         break;
      }
      case 88: {
         int first = this.readOperand();
         int second = this.readOperand();
         int third = this.readOperand();
         GameUi.runTitleAnimation(Game.screenGraphics, first, second, third);
         break;
      }
      case 89:
         this.readOperand();
         this.readOperand();
         this.readOperand();
         Game.showEffect(250, 454, 0);
         break;
      case 90:
         Game.changeScene(Game.returnScene, Game.returnX, Game.returnY, Game.returnDir);
         break;
      case 91: {
         int heroIndex = this.readOperand();
         int target = this.readOperand();
         // quietLevelUp is set only for the duration of advanceTo and always reset afterwards.
         GameUi.quietLevelUp = this.readBool();
         Game.heroes[heroIndex].advanceTo(target);
         GameUi.quietLevelUp = false;
         break;
      }
      case 92:
         Equipment.upgrade();
         break;
      case 93: {
         int heroIndex = this.readOperand();
         int[] ids = new int[4];

         for (int i = 0; i < ids.length; ++i) {
            ids[i] = this.readOperand();
            // Each of the four ids within the gear table is equipped into the slot named by that
            // gear's category; ids out of range are skipped.
            if (ids[i] >= 0 && ids[i] < ItemTable.rowCount0) {
               Equipment gear = ItemTable.loadItem(0, ids[i]);
               Game.heroes[heroIndex].setEquipSlot(gear.category, (short) ids[i]);
            }
         }
         break;
      }
      case 94:
         GameUi.showTip(Game.screenGraphics, this.readOperand());
         break;
      case 95: {
         int slot = this.readSlot();
         // The kind is clamped to 0 or 1 before canUse is asked.
         int kind = GameUtil.clamp(this.readOperand(), 0, 1);
         int itemId = this.readOperand();
         boolean usable = Game.inventory.canUse(kind, itemId);
         Game.vars[slot] = usable ? 1 : 0;
         break;
      }
      default:
         break;
      }

   }

   /**
    * Operators 0 to 3 add, subtract, multiply and divide with truncation toward zero; a zero
    * divisor throws. Unknown operators add.
    */
   public int arith(int left, int operator, int right) {
      switch (operator) {
      case 0:
         return left + right;
      case 1:
         return left - right;
      case 2:
         return left * right;
      case 3:
         return left / right;
      default:
         return left + right;
      }
   }

   /**
    * Blocks while the actor has flag 10 set. Each 60 ms frame steps the actor's update and every
    * actor's animation, then redraws.
    */
   public void walkActor(AnimSprite actor) {
      while (actor.getFlag(10)) {
         actor.update();
         this.advanceActors();
         this.drawScene(Game.screenGraphics);
         Game.defaultDisplay.flush();
         GameUtil.sleep(60L);
      }

      // After walking, the leader's landing is checked unless AnimSprite.phase is 2.
      if (actor == this.leader && AnimSprite.phase != 2) {
         actor.checkLanding();
      }

   }

   /**
    * Blocks until the actor's animation reports finished, redrawing every 60 ms. An animation that
    * never finishes keeps this loop running.
    */
   public void waitActor(AnimSprite actor) {
      while (!actor.finished) {
         this.advanceActors();
         this.drawScene(Game.screenGraphics);
         Game.defaultDisplay.flush();
         GameUtil.sleep(60L);
      }

   }

   public void showDialog(int actorIndex, int frame, String speaker, String text) {
      if (actorIndex >= 0 && this.actors[actorIndex] != null && this.actors[actorIndex].animation != null) {
         // The portrait is drawn at (208, 241) before the dialog box, and only when the actor and
         // its animation exist.
         this.actors[actorIndex].animation.drawFrame(Game.screenGraphics, 240 - 32, 266 - 25, false, false, frame);
      }

      GameUi.showDialog(Game.screenGraphics, speaker, actorIndex, frame, text, this.actors, -1);
   }

   /**
    * Plays the actor's current animation centred on a black screen until it finishes, then flashes
    * the screen seven times.
    */
   public void showActorDetail(int index, int color) {
      Graphics graphics = Game.defaultDisplay.getGraphics();
      int centerX = this.viewWidth / 2;
      int centerY = this.viewHeight / 2;
      this.actors[index].setAnimation(this.actors[index].animIndex, true);

      while (!this.actors[index].finished) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
         this.actors[index].animation.drawFrame(Game.screenGraphics, centerX, centerY, this.actors[index].flipX, this.actors[index].flipY, this.actors[index].frameId);
         this.actors[index].advanceFrame();
         Game.defaultDisplay.flush();
         GameUtil.sleep(60L);
      }

      this.flashScreen(graphics, 7, color);
   }

   public void flashScreen(Graphics graphics, int count, int color) {
      for (int i = 0; i < count; ++i) {
         // Even steps are black and odd steps use the chosen color. Example: seven steps go black,
         // color, black and so on, ending on black.
         graphics.setColor((i & 1) == 0 ? 0 : this.colorFor(color));
         graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
         this.drawLetterbox(graphics);
         Game.defaultDisplay.flush();
         GameUtil.sleep(60L);
      }

   }

   /**
    * Reveal clears the black-screen bit first so that drawScene shows the map beneath the
    * shrinking squares.
    */
   public void transition(boolean reveal, int mode) {
      int style = 1;
      Graphics graphics = Game.screenGraphics;
      if (reveal) {
         this.effectFlags &= ~1;
      }

      if (style == 0) {
         int edge = 0;
         int limit = this.viewWidth + 13;
         if (reveal) {
            edge = limit;
         }

         while (edge >= -13 && edge <= limit) {
            this.drawScene(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, edge, 320);
            graphics.fillRect(edge + 3, 0, 9, 320);
            graphics.fillRect(edge + 3 + 9 + 7, 0, 4, 320);
            if (reveal) {
               edge -= 13;
            } else {
               edge += 13;
            }

            this.drawLetterbox(graphics);
            Game.defaultDisplay.flush();
            Game.waitFrame();
         }
      } else if (style == 1) {
         // grid of 16x16 cells that shrink or grow with a diagonal delay
         int direction = reveal ? 5 : 6;
         int step = 0;
         int originX = 0;
         int originY = 0;

         while (step++ < 35) {
            if (reveal) {
               this.drawScene(graphics);
            }

            graphics.setColor(0);

            for (int row = 0; row < 21; ++row) {
               int colShift = 0;
               int rowShift = 0;
               // For reveal (direction 5), both shifts are negative. For cover (direction 6), the
               // row shift is negative and the column shift positive.
               if (direction != 1 && direction != 5 && direction != 6) {
                  if (direction == 2 || direction == 7 || direction == 8) {
                     rowShift = row;
                  }
               } else {
                  rowShift = -row;
               }

               for (int col = 0; col < 16; ++col) {
                  if (direction != 3 && direction != 5 && direction != 7) {
                     if (direction == 4 || direction == 6 || direction == 8) {
                        colShift = col;
                     }
                  } else {
                     colShift = -col;
                  }

                  int shift = colShift + rowShift;
                  // Example on reveal: cell column 2, row 1 has shift -3. At step 3 its square is
                  // the full 16 pixels, at step 5 it is 12, and at step 11 it vanishes. 35 steps
                  // let even the last cell (15 + 20) finish.
                  int inset = reveal ? step : 17 - step;
                  graphics.fillRect(originX + col * 16 + inset + shift, originY + row * 16 + inset + shift, 16 - (inset + shift) * 2, 16 - (inset + shift) * 2);
               }
            }

            this.drawLetterbox(graphics);
            Game.defaultDisplay.flush();
            GameUtil.sleep(60L);
         }
      }

      // After covering, the screen stays black through the black-screen effect bit, and the
      // letterbox is cleared.
      if (!reveal) {
         this.overlayActive = true;
         this.effectFlags |= 1;
         this.curtainHeight = 0;
      }

   }

   /**
    * Returns true when the key is owned or purchase 12 succeeds; otherwise it shows a message and
    * returns false.
    */
   public boolean canOpenShop() {
      if (Game.hasKey) {
         return true;
      }

      if (Game.purchase(12)) {
         return true;
      }

      if (Game.vars[0] <= 15) {
         GameUi.showMessage(Game.screenGraphics, "有些东西错过就不再", 20, 1);
      } else {
         GameUi.showMessage(Game.screenGraphics, "有些东西错过就不再", 20, 1);
      }

      return false;
   }

   /**
    * Returns true when travel is unlocked or purchase 3 succeeds; otherwise it shows a message and
    * returns false.
    */
   public boolean canTraverse() {
      if (Game.travelUnlocked) {
         return true;
      }

      if (Game.purchase(3)) {
         return true;
      }

      GameUi.showMessage(Game.screenGraphics, "脚踏实地也很好", 20, 1);
      return false;
   }

   public void openShop(int shopId) {
      GameUi.openShop(Game.screenGraphics, shopId, this);
   }

   /**
    * 0 maps to white (0xFFFFFF) and 1 to red (0xFF0000); every other value is black.
    */
   public int colorFor(int color) {
      if (color == 0) {
         return 16777215;
      }

      if (color == 1) {
         return 16711680;
      }

      if (color == 2) {
         return 0;
      }

      return 0;
   }

   /**
    * Reloads frames in case they were dropped, then runs the scene's init trigger 0.
    */
   public void initScene() {
      this.reloadFrames();
      this.runTriggers(0);
   }

   public void prepareIntro() {
      Display2 display = Game.defaultDisplay;
      Graphics graphics = display.getGraphics();
      this.drawScene(graphics);
      display.flush();
      GameUtil.playSound(0, true);
      // Trigger 1 runs after the first frame is on screen; pending gifts and the caption follow
      // it.
      this.runTriggers(1);
      this.showNewItems(graphics);
      this.captionTimer = 0;
      this.captionVisible = true;
   }

   private void showNewItems(Graphics graphics) {
      for (int i = 0; i < Game.giftStates.length; ++i) {
         // State 1 means pending. The gear is granted, announced and marked 2, and the state is
         // saved after each gift so it cannot be granted twice.
         if (Game.giftStates[i] == 1) {
            Game.inventory.addGear(Game.giftItems[i], 1);
            GameUi.showMessage(graphics, new StringBuffer().append("恭喜您获得").append(ItemTable.loadItem(0, Game.giftItems[i]).name).toString(), -1, 0);
            Game.giftStates[i] = 2;
            Game.saveState();
         }
      }

   }

   public void exitScene() {
      this.runTriggers(2);
   }

   public void handleInput() {
      if (Display2.isKeyDown(4096)) {
         GameUi.runMallMenu();
         // Input is refreshed and cleared after a menu so that the key press does not carry into
         // the scene.
         Display2.refreshInput();
         Display2.clearKeys();
      } else if (Display2.isKeyDown(8192)) {
         GameUi.runCharacterMenu();
         Display2.refreshInput();
         Display2.clearKeys();
      }

      // Fire runs trigger 8 even on a frame where a menu was opened.
      if (Display2.isFirePressed()) {
         this.runTriggers(8);
      }

   }

   public void runFrameTrigger() {
      this.runTriggers(3);
   }

   /**
    * Rebuilds the follow chain from party order. Example: unitTypes {2, 0} make partyMembers[2]
    * the leader and camera target, and partyMembers[0] follows it. Members without a sprite are
    * skipped.
    */
   public void refreshLeader() {
      AnimSprite previous = null;
      short[] ids = new short[Game.inventory.memberCount];

      for (int i = 0; i < ids.length; ++i) {
         ids[i] = Game.inventory.members[i].unitType;
      }

      // the first member leads, every other one follows the member before it
      for (int i = 0; i < ids.length; ++i) {
         // cameraTarget is set directly here, so previousCameraTarget is left unchanged.
         if (this.partyMembers[ids[i]] != null) {
            if (i == 0) {
               this.leader = this.partyMembers[ids[i]];
               this.leader.followTarget = null;
               this.cameraTarget = this.leader;
               previous = this.leader;
            } else {
               this.partyMembers[ids[i]].setFollowTarget(previous);
               previous = this.partyMembers[ids[i]];
            }

            previous.active = true;
         }
      }

   }

   /**
    * The panel is hidden only during a script block with the black screen on. It draws the left
    * 44-pixel strip at the origin and half of the rest at (2, 13).
    */
   private void drawPanel(Graphics graphics) {
      if (!this.blockDone && this.overlayActive && (this.effectFlags & 1) != 0) {
         return;
      }

      Game.defaultDisplay.drawRegion(uiImage, 0, 0, 44, this.panelHeight, Display2.getTransform(false, false), 0, 0, Display2.anchorTopLeft);
      // The lower half is used when the top panel is closed.
      int offsetY = topPanelOpen ? 0 : this.panelHeight / 2;
      Game.defaultDisplay.drawRegion(uiImage, 44, offsetY, this.panelWidth, this.panelHeight >> 1, Display2.getTransform(false, false), 2, 13, Display2.anchorTopLeft);
   }

   /**
    * Counts down once per call while the warning is shown and the display is not suspended,
    * stopping at -2.
    */
   public static void tickWarning() {
      if (!Display2.suspended && showWarning) {
         --warningTimer;
         warningTimer = Math.max(-2, warningTimer);
      }

   }
}
