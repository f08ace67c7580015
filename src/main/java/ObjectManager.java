/*
 * Keeps every object of a level in parallel per-slot arrays and advances and draws them each
 * frame. Slot 0 is the player, slot 1 the exit and slot 2 the player's projectile; fixed ranges
 * starting at STRT_BLOCKS, STRT_ENEMIES, STRT_ITEMS and STRT_EFFECT hold blocks, enemies, items
 * and effects, each filled from its start by a static counter. The constructor loads the sprites,
 * and loadLevel must run before tick and render because it resets the counters and spawns objects
 * from the level resource. tick advances the player and, while the canvas state is 0, the other
 * objects and the star particles; render then draws everything relative to the TileMap view and
 * sets the visible flags that the next tick reads. Clouds write cell state 7 under themselves
 * through ThievesDenCanvas.camera, and the player's tile probes and the triggers react to that
 * value.
 */
import java.io.InputStream;

public final class ObjectManager
{
		ThievesDenCanvas canvas;
		
		/**
		 * The player's four sprites. Each frame render copies one of them into sprites[0], and
		 * updatePlayer reads sprites[0].rows and cols for its probes, so the swap also changes the
		 * player's collision box.
		 */
		Sprite playerSprite;
		Sprite altPlayerSprite;
		Sprite fallSprite;
		Sprite jumpSprite;
		Sprite starSprite;
		
		/**
		 * markerSprite and doorSprite are drawn over the exit. altSpriteA or altSpriteB is put
		 * into sprites[9] according to levelFlags, and bubbleSprite is drawn clipped over each
		 * type 10 block.
		 */
		Sprite markerSprite;
		Sprite doorSprite;
		Sprite altSpriteA;
		Sprite altSpriteB;
		Sprite bubbleSprite;
		/**
		 * Pixels the door sprite is lifted inside its clip. resetState sets it to 0, and
		 * updateObjects grows it once the exit is open.
		 */
		short doorOffset;
		
		/**
		 * One flag per stage, read as levelFlags[stage-1]. True selects altSpriteA for type 9
		 * blocks and false selects altSpriteB.
		 */
		boolean levelFlags[] = { false, false, false, false, false, false, false, false, false, false };
		
		/**
		 * Slot layout: 0 is the player, 1 the exit, 2 the projectile, 3..22 the blocks (20),
		 * 23..32 the enemies (10), 33..56 the items (24) and 57..79 the effects. updateSpawns also
		 * writes slots 77..79 directly.
		 */
		static final int MAX_OBJECTS = 80;
		static final int STRT_BLOCKS = 3;
		static final int STRT_ENEMIES = 23;
		static final int STRT_ITEMS = 33;
		static final int STRT_EFFECT = 57;
		
		/**
		 * Probe positions for collidesTile. LEFT and RIGHT pick the sprite's first or last column,
		 * TOP the row at the frame's Y offset, BOTTOM the last row, BELOW the row just under the
		 * sprite, and SCAN a vertical run of rows.
		 */
		static final byte IDX_LEFT_TOP = 0;
		static final byte IDX_LEFT_SCAN = 1;
		static final byte IDX_LEFT_BOTTOM = 2;
		static final byte IDX_BELOW_LEFT  = 3;
		static final byte IDX_RIGHT_TOP  = 4;
		static final byte IDX_RIGHT_BOTTOM  = 5;
		static final byte IDX_RIGHT_SCAN  = 6;
		static final byte IDX_BELOW_RIGHT  = 7;
		
		//objects
		Sprite sprites[] = new Sprite[MAX_OBJECTS];
		/**
		 * Per-slot position in level pixels, at the top-left of the sprite box. sprites, unlike
		 * these arrays, is indexed by object type, so a slot's sprite is sprites[type[slot]].
		 */
		int[] xPos  = new int[MAX_OBJECTS];
		int[] yPos  = new int[MAX_OBJECTS];
		/**
		 * For the player and enemies this holds horizontal speed in pixels per step.
		 */
		byte[] xVelocity   = new byte[MAX_OBJECTS];
		/**
		 * For the player and for falling clouds this is vertical speed in eighths of a pixel,
		 * applied as yVelocity >> 3 and capped at 32, which is 4 px per tick. For a dying enemy it
		 * counts the dying loops, and render uses it as the pixel offset that sinks the enemy.
		 */
		byte[] yVelocity  = new byte[MAX_OBJECTS];
		/**
		 * Object type per slot. It selects the sprite, and through spawnObject it also selects the
		 * slot range.
		 */
		int[] type   = new int[MAX_OBJECTS];
		boolean[] visible   = new boolean[MAX_OBJECTS];
		/**
		 * 0 faces or moves left and 1 right. Type 10 blocks hold their link id from the level data
		 * here instead, and triggers compare against it.
		 */
		byte[] direction   = new byte[MAX_OBJECTS];
		byte[] frame   = new byte[MAX_OBJECTS];
		/**
		 * Behaviour state per slot. For the player: 0 walk right, 1 walk left, 2 still, 3 in the
		 * air, 4 push, 5 and 6 ladders, 7 item use, 8 ledge drop. For enemies: 3 right, 4 left, 6
		 * dying. Clouds use 0 resting, 1 falling and 2 pushed; type 10 blocks use 0 and 5, and the
		 * exit is open at 1.
		 */
		byte[] state   = new byte[MAX_OBJECTS];
		/**
		 * Animation step counter per slot. Type 9 blocks keep their link id here from the level
		 * data; type 10 blocks use it as a pixel offset that rises in steps of 4 while their state
		 * is 5.
		 */
		byte[] frameCounter    = new byte[MAX_OBJECTS];
		
		//counters
		static int blockCount = 0;
		/**
		 * Number of live objects in each range; the next spawn goes to the range start plus the
		 * count. These are static, so every instance shares them, and resetState zeroes them
		 * before a level loads.
		 */
		static int enemyCount = 0;
		static int itemCount = 0;
		static int effectCount = 0;
		
		/**
		 * Countdown between spawns in updateSpawns. A spawn needs it at or below 0, and each spawn
		 * sets it back to 5.
		 */
		short spawnTimer;
		

		/**
		 * Star particles, at most 10, packed in indexes 0..starCount-1. When one dies, the last
		 * live particle is moved into its index.
		 */
		static int[] starX   = new int[10];
		static int[] starY   = new int[10];
		static int[] starDX   = new int[10];
		static int[] starDY   = new int[10];
		static int[] starLife   = new int[10];
		static int starCount;
		
		/**
		 * Sprites are loaded here so that they exist before loadLevel and render use them.
		 */
		public ObjectManager(ThievesDenCanvas game)
		{
			canvas = game;
			loadSprites();
		}
		
		/**
		 * Reads the current stage's object list from resource /lo. The resource starts with a
		 * table of 16-bit little-endian offsets, one per stage. After reading stage N's entry, the
		 * stream skips that many bytes from its current position and reaches a record count. Each
		 * record holds a type byte, x, an extra 16-bit value only for types 9 and 10, then y, all
		 * little-endian. Example: stage 3 skips 4 bytes, reads the entry at bytes 4 and 5, then
		 * skips its value counted from byte 6.
		 */
		public final void loadLevel()
		{
			resetState();
		
			InputStream stream = getClass().getResourceAsStream("/lo");
			
			try
			{
				//seek to the level definition
				stream.skip((ThievesDenCanvas.stage-1)<<1);
				
				stream.skip((short)(stream.read()+(stream.read()<<8)));
				
				// count is a signed 16-bit value: a stored value above 32767 becomes negative, and
				// the loop then spawns nothing.
				short count = (short)(stream.read()|(stream.read()<<8));
				
				for(int i = 0; i<count; i++ )
				{
					byte j = (byte)stream.read();
					short data = 0;
					
					short x = (short)(stream.read()|(stream.read()<<8));
					
					if(j==9|j==10)
						data = (short)(stream.read()|(stream.read()<<8));
					
					short y = (short)(stream.read()|(stream.read()<<8));
					
					// Record order sets slot order within each range, because spawnObject hands
					// out slots by counter.
					int index = spawnObject(j, x, y);
					
					// Type 9 keeps the extra value here as its link id. Type 10 moves it to
					// direction below so that triggers holding the same id find it. Every other
					// type gets 0.
					frameCounter[index] = (byte)data;
					
					if( j == 10 )
					{
						direction[index] = (byte)data;
						frameCounter[index] = 0;
					}
				}
				
				//draw order of the blocks, once all are loaded and their slots written
				sortObjects();
				
				//pick the alternate sprite for type 9
				if(levelFlags[ThievesDenCanvas.stage-1])
					sprites[9] = altSpriteA;
				else
					sprites[9] = altSpriteB;
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				try { stream.close(); } catch(Exception e) {}
			}
		}

		/**
		 * Reads sprites one after another from two resource streams, so the order of the
		 * constructor calls must match the order of the data. /p holds the four player sprites. /o
		 * holds the marker and the door, the sprites for types 1..8, the two type 9 variants, type
		 * 10, the bubble, types 11 and 13, and the star. sprites[9] is filled later by loadLevel
		 * and render, and render draws type 12 with sprite 1. On any exception the error is
		 * printed and the sprites not yet read stay null.
		 */
		private void loadSprites()
		{
			try
			{ 
				//init player
				InputStream dataStream = getClass().getResourceAsStream("/p");
				
				playerSprite  = new Sprite(dataStream);
				altPlayerSprite  = new Sprite(dataStream);
				fallSprite  = new Sprite(dataStream);
				jumpSprite  = new Sprite(dataStream);
				
				sprites[0] = playerSprite;
				
				//exit markers and door
				dataStream.close();
				dataStream = getClass().getResourceAsStream("/o");
				
				markerSprite  = new Sprite(dataStream);
				doorSprite  = new Sprite(dataStream);
				
				for(int j = 1; j<9; j++)
					sprites[j] = new Sprite(dataStream);
					
				altSpriteA  = new Sprite(dataStream);
				altSpriteB  = new Sprite(dataStream);
				
				//spawn point
				sprites[10] = new Sprite(dataStream);
				bubbleSprite  = new Sprite(dataStream);
				
				//init object 
				sprites[11] = new Sprite(dataStream);
				//enemy
				sprites[13] = new Sprite(dataStream);
				
				//star particle
				starSprite  = new Sprite(dataStream);
				
				dataStream.close();
				
				System.gc();
			}
			catch(Exception e)
			{
				System.out.println("ObjectManager.InitResources error: "+e);
				return;
			}
		}
		
		/**
		 * Clears only the counters and doorOffset. The slot arrays keep their old values until
		 * spawnObject overwrites them, and the coin counts live in ThievesDenCanvas.
		 */
		private void resetState()
		{
			starCount = 0;
			blockCount = 0;
			effectCount = 0;
			itemCount = 0;
			enemyCount = 0;
			doorOffset = 0;
		} 
		
		/**
		 * Maps a type to a slot range, takes the next free slot there, applies the type's side
		 * effects and writes the common fields, then returns the slot. Type 0 goes to slot 0, 1 to
		 * slot 1, 2..7 to items, 8..10 to blocks, 11..12 to effects and 13 to enemies; any other
		 * type leaves freeSlot at 0 and so writes slot 0. For the player, the camera view starts
		 * at cell ((x>>3)-11, (y>>3)-12); for example x 160 gives column 9.
		 */
		private int spawnObject(int objType, int x, int y)
		{
			int freeSlot = 0;
			
			//pick the object category
			if(objType<1)
				freeSlot = 0;
			else if( objType<2)
				freeSlot = 1;
			else if( objType<8 ) // coins and items
				freeSlot = STRT_ITEMS;
			else if( objType<11 )
				freeSlot = STRT_BLOCKS;
			else if( objType<13 )
				freeSlot = STRT_EFFECT;
			else if( objType<14 )//enemy
				freeSlot = STRT_ENEMIES;
				
			byte state_ = 0;
				
			switch( objType )
			{
			case 2: //coins
				ThievesDenCanvas.coinCount++;
				ThievesDenCanvas.coinTotal++;
				// Math.abs of the remainder is 0..7, so state is 1..8. The pickup and the symbol
				// marker use state - 1 as 0..7.
				state_ = (byte)(Math.abs(ThievesDenCanvas.random.nextInt()%8)+1);
				break;
			// A cloud marks the cell 8 px below its top with state 7. The player's push check
			// treats a 7 at its bottom row as a block, and triggers look for a 7 just above them.
			case 8: //cloud
				ThievesDenCanvas.camera.setCellState(x, y+8, 7);
				break;
			}
			
			//get the new object index
			switch( freeSlot )
			{
			case 0:
				freeSlot = 0;
				break;
			case 1:
				freeSlot = 1;
				break;
			// Each range takes its start plus its count and then increments the count. For
			// example, with blockCount 2 the next block goes to slot 5.
			case STRT_BLOCKS:
				freeSlot = (byte)(STRT_BLOCKS+(blockCount++));
				break;
			case STRT_ENEMIES:
				freeSlot = (byte)(STRT_ENEMIES+(enemyCount++));
				
				// nextInt() % 2 is 0 for even values and 1 or -1 for odd values, so each enemy
				// starts left (4) or right (3) with about even odds.
				state_ =(ThievesDenCanvas.random.nextInt()%2==0)?(byte)4:(byte)3;
				
				break;
			case STRT_ITEMS:
				freeSlot = (byte)(STRT_ITEMS+(itemCount++));
				break;
			case STRT_EFFECT:
				freeSlot = (byte)(STRT_EFFECT+(effectCount++));
				break;
			}
				
			yPos[freeSlot] = y;
			xPos[freeSlot] = x;
			xVelocity[freeSlot] = 0;
			yVelocity[freeSlot] = 0;
			type[freeSlot] = objType;
			frame[freeSlot] = 0;
			state[freeSlot] = state_;
			visible[freeSlot] = true;

			//initialize the camera
			if( objType == 0 ) 
				ThievesDenCanvas.camera.initView(((x)>>3)-11, ((y)>>3)-12);
			
			//mark the cells above a spawn point
			if( objType == 10 )
			{
				// Sets bits on the column 3 px in from the spawn's left edge at y+37, y+29, y+21
				// and y+13, one per 8 px cell.
				for(int i = 4; i > 0; i--)
					ThievesDenCanvas.camera.setCellBits(x+3, y+5+(i<<3), 1);
			}
			
			return freeSlot;
		}

		/**
		 * Removes an object by swap: the last object of the slot's range is copied into the slot,
		 * and the range count drops by one, which keeps the ranges packed. Slot 0 copies onto
		 * itself. Slots 1..22 use the block count, 23..32 the enemy count, and everything above
		 * that the item count. A caller looping forward over a range does not visit the object
		 * moved into the current slot during the same pass.
		 */
		private void removeObject(int objIndex)
		{ 
			int i;
			//which object category are we looking in?
			if( objIndex == 0 ) i = 0;
			else if( objIndex<STRT_ENEMIES ) 
				i = STRT_BLOCKS+(--blockCount);
			else if( (objIndex>=STRT_ENEMIES)&(objIndex<STRT_ITEMS) )
				i = STRT_ENEMIES+(--enemyCount);
			else
				i = STRT_ITEMS+(--itemCount);
			
			//erase the object by repeating the last object in the sequence
			xPos[objIndex] = xPos[i];
			yPos[objIndex] = yPos[i];
			xVelocity[objIndex] = xVelocity[i];
			yVelocity[objIndex] = yVelocity[i];
			type[objIndex] = type[i];
			frame[objIndex] = frame[i];
			state[objIndex] = state[i];
		}
		
		/**
		 * Bubble sort over the block range that swaps all ten per-slot fields. A pair is swapped
		 * when the upper slot has the larger y or holds a type 10. Blocks lower in the level
		 * therefore come first and render draws them first, and type 10 blocks move toward the
		 * front. Example: y values 10, 30 become 30, 10. The sort makes blockCount passes of
		 * blockCount-1 comparisons each.
		 */
		private void sortObjects()
		{
			for(int i = 0; i<blockCount; i++)
			{
				for(int j = 0;j<blockCount-1;j++)
				{
					if( (yPos[STRT_BLOCKS+j] < yPos[STRT_BLOCKS+j+1]) | (type[STRT_BLOCKS+j+1] == 10) )
					{
						//store j+1 properties
						int _x = xPos[STRT_BLOCKS+j+1];
						int _y = yPos[STRT_BLOCKS+j+1];
						byte _xv = xVelocity[STRT_BLOCKS+j+1];
						byte _yv = yVelocity[STRT_BLOCKS+j+1];
						boolean _v = visible[STRT_BLOCKS+j+1];
						byte _d = direction[STRT_BLOCKS+j+1];
						byte _f = frame[STRT_BLOCKS+j+1];
						int _t = type[STRT_BLOCKS+j+1];
						byte _state = state[STRT_BLOCKS+j+1];
						byte _fc = frameCounter[STRT_BLOCKS+j+1];
						
						//set j+1 properties to j
						xPos[STRT_BLOCKS+j+1] = xPos[STRT_BLOCKS+j];
						yPos[STRT_BLOCKS+j+1] = yPos[STRT_BLOCKS+j];
						xVelocity[STRT_BLOCKS+j+1] = xVelocity[STRT_BLOCKS+j];
						yVelocity[STRT_BLOCKS+j+1] = yVelocity[STRT_BLOCKS+j];
						visible[STRT_BLOCKS+j+1] = visible[STRT_BLOCKS+j];
						direction[STRT_BLOCKS+j+1] = direction[STRT_BLOCKS+j];
						frame[STRT_BLOCKS+j+1] = frame[STRT_BLOCKS+j];
						type[STRT_BLOCKS+j+1] = type[STRT_BLOCKS+j];
						state[STRT_BLOCKS+j+1] = state[STRT_BLOCKS+j];						
						frameCounter[STRT_BLOCKS+j+1] = frameCounter[STRT_BLOCKS+j];
						
						//set j properties to j+1
						xPos[STRT_BLOCKS+j] = _x;
						yPos[STRT_BLOCKS+j] = _y;
						xVelocity[STRT_BLOCKS+j] = _xv;
						yVelocity[STRT_BLOCKS+j] = _yv;
						visible[STRT_BLOCKS+j] = _v;
						direction[STRT_BLOCKS+j] = _d;
						frame[STRT_BLOCKS+j] = _f;
						type[STRT_BLOCKS+j] = _t;
						state[STRT_BLOCKS+j] = _state;
						frameCounter[STRT_BLOCKS+j] = _fc;
					}
				}
			}
		}
		
		/**
		 * Adds a particle with a life of 10 ticks. While 10 particles are alive, further calls do
		 * nothing.
		 */
		private static void addStar(int x, int y, int dx, int dy)
		{
			try
			{
				if(starCount<10)
				{
					starX[starCount] = x;
					starY[starCount] = y;
					starDX[starCount] = dx;
					starDY[starCount] = dy;
					starLife[starCount] = 10;
					
					starCount++;
				}
			}
			catch(Exception e)
			{
				System.out.println("addStar: "+e);
			}
		}
		
		private void updateStars()
		{			
			try
			{
				// Walks backwards so that the last particle, when it is moved into a dead one's
				// index, has already been updated this tick.
				for(int i = starCount-1; i>=0; i--)
				{
					// A life of 10 ends on the tenth update.
					if(--starLife[i]==0)
					{
						starCount--;
						
						starX[i] = starX[starCount];
						starY[i] = starY[starCount];
						starDX[i] = starDX[starCount];
						starDY[i] = starDY[starCount];
						starLife[i] = starLife[starCount];
					}
					else
					{
						// Horizontal drift applies only every fourth tick, unless tool 2 or 3 is
						// selected. Vertical speed grows by 1 per tick, so dy -3 moves the
						// particle -3, -2, -1, 0, 1 px and so on.
						if(((tickCount&3) == 0)|(ThievesDenCanvas.selectedIndex==2)|(ThievesDenCanvas.selectedIndex==3))
							starX[i] += starDX[i];
						
						starY[i] += starDY[i];
						starDY[i]++;
					}
				}
			}
			catch(Exception e)
			{
				System.out.println("updateStar: "+e);
			}
		}
		
		private void drawStars()
		{
			int viewX = TileMap.viewPixelX;
			int viewY = TileMap.viewPixelY;
			
			for(int i = starCount-1; i>=0; i--)
			{
				starSprite.setPosition(starX[i]-viewX,starY[i]-viewY);
				
				// Frame 0 while life is 3..6, and frame 1 near the start and the end of the
				// particle's life.
				starSprite.frame = (starLife[i]>=3)&(starLife[i]<=6)?0:1;				
				starSprite.draw();
			}
		}
		
		/**
		 * Returns the cell type at one probe point of a slot's sprite box, or 0 for an unknown
		 * location. Location 8 repeats IDX_BELOW_RIGHT. Locations 9 and 10 probe one pixel outside
		 * the left or right edge at the bottom row, which the cloud push uses.
		 */
		private short collidesTile(int index, byte location)
		{
			switch(location)
			{
			case IDX_LEFT_TOP:	  //left, top of the collision box
				return ThievesDenCanvas.camera.getCellType(xPos[index], yPos[index]+sprites[type[index]].frameOffsetY[frame[index]]);
			case IDX_LEFT_SCAN: //left column scan
			{
				// The scan covers rows yPos to yPos+rows-2 in state 3, otherwise the top 16 rows; the
				// last row is probed apart.
				final int endY = state[index] == 3 ? yPos[index]+sprites[type[index]].rows-1 : yPos[index]+16;
				byte cell = 0;
				
				for(int y = yPos[index]; y<endY; y++)
				{
					cell = ThievesDenCanvas.camera.getCellType(xPos[index], y);
					
					if(cell != 0)
						return cell;
				}
					
				// If every probed row is 0, or the range is empty, the result is 0.
				return cell;
			}
			case IDX_LEFT_BOTTOM: //left, last row
				return ThievesDenCanvas.camera.getCellType(xPos[index], yPos[index]+sprites[type[index]].rows-1);
			case IDX_BELOW_LEFT: //below left
				return ThievesDenCanvas.camera.getCellType(xPos[index], yPos[index]+sprites[type[index]].rows);
			case IDX_RIGHT_TOP: //right, top of the collision box
				return ThievesDenCanvas.camera.getCellType(xPos[index]+sprites[type[index]].cols-1, yPos[index]+sprites[type[index]].frameOffsetY[frame[index]]);
			case IDX_RIGHT_BOTTOM: //right, last row
				return ThievesDenCanvas.camera.getCellType(xPos[index]+sprites[type[index]].cols-1, yPos[index]+sprites[type[index]].rows-1);
			case IDX_RIGHT_SCAN: //right column scan
			{
				final int endY = state[index] == 3 ? yPos[index]+sprites[type[index]].rows-1 : yPos[index]+16;
				byte cell = 0;
				
				for(int y = yPos[index]; y<endY; y++)
				{
					cell = ThievesDenCanvas.camera.getCellType(xPos[index]+sprites[type[index]].cols-1, y);
					
					if(cell != 0)
						return cell;
				}
					
				return cell;
			}
			case IDX_BELOW_RIGHT: //below right
				return ThievesDenCanvas.camera.getCellType(xPos[index]+sprites[type[index]].cols-1, yPos[index]+sprites[type[index]].rows);
			case 8: //below right
				return ThievesDenCanvas.camera.getCellType(xPos[index]+sprites[type[index]].cols-1, yPos[index]+sprites[type[index]].rows);
			case 9: //beside left
				return ThievesDenCanvas.camera.getCellType(xPos[index]-1, yPos[index]+sprites[type[index]].rows-1);
			case 10: //beside right
				return ThievesDenCanvas.camera.getCellType(xPos[index]+sprites[type[index]].cols, yPos[index]+sprites[type[index]].rows-1);
			}
			
			return 0;
		}
		
		//detect collisions between objects
		private boolean collides(int source, int target)
		{
			// Axis-aligned box test that uses each frame's offset and size from the sprite.
			int x1=sprites[type[source]].frameOffsetX[frame[source]]+xPos[source];
			int x2=sprites[type[target]].frameOffsetX[frame[target]]+xPos[target];
			int y1=sprites[type[source]].frameOffsetY[frame[source]]+yPos[source];
			int y2=sprites[type[target]].frameOffsetY[frame[target]]+yPos[target];
			
			int w1=x1+sprites[type[source]].frameW[frame[source]];
			int h1=y1+sprites[type[source]].frameH[frame[source]];
			int w2=x2+sprites[type[target]].frameW[frame[target]];
			int h2=y2+sprites[type[target]].frameH[frame[target]];
			
			//shrink the boxes of the exit and the player
			if(source==1){ x1+=17; y1+=17; w1-=17; h1-=17; }
			if(target==1){ x2+=17; y2+=17; w2-=17; h2-=17; }
			
			if(source==0){ x1+=4; y1+=4; w1-=4; h1-=4; }
			if(target==0){ x2+=4; y2+=4; w2-=4; h2-=4; }
			
			// After shrinking, an exit frame 40 px wide spans only 6 px, because 17 px come off
			// each side, and the player loses 4 px per side. The comparisons are inclusive, so
			// boxes that only touch still count as a hit.
			return (x1<=w2&&y1<=h2&&w1>=x2&&h1 >= y2);			
		}
		
		/**
		 * Incremented once per tick. Its low bits gate enemy moves (every other tick) and star
		 * drift (every fourth tick).
		 */
		private int tickCount = 0;
		
		/**
		 * The player always updates. updatePlayer may change ThievesDenCanvas.state, for example
		 * to 200 at the exit, and any nonzero state then skips the objects and stars for this
		 * tick.
		 */
		public final void tick()
		{
			tickCount++;
			
			updatePlayer();
			
			if(ThievesDenCanvas.state != 0)
				return;
			
			updateObjects();
			updateStars();
		}
		
		private void updateObjects()
		{
			// Once the exit is open, doorOffset grows by one per tick until it reaches
			// doorSprite.rows - 3.
			if( (state[1]==1)&(doorOffset<=doorSprite.rows-4) ) doorOffset++;
			
			//player's projectile
			if(visible[2])
			{
				// The projectile flies 8 px per tick. Every enemy whose box it touches this tick
				// starts dying. It vanishes on contact with an enemy or when the cell at its +5,+5
				// point is nonzero.
				xPos[2] += (direction[2]==0)?-8:8;
				frameCounter[2]++;
				
				for(int e = STRT_ENEMIES; e < STRT_ENEMIES+enemyCount; e++)
				{
					if(collides( 2, e ))
					{
						visible[2] = false;
						state[e] = 6;
						frameCounter[e] = 0;
					}
				}
				
				if(ThievesDenCanvas.camera.getCellType(xPos[2]+5, yPos[2]+5) != 0)
				{
					visible[2] = false;
				}
			}
			
			//updates for enemy
			for(int enemy = STRT_ENEMIES; enemy < STRT_ENEMIES+enemyCount; enemy++)
			{
				// The first switch turns patrolling enemies around. State 3 reverses when the cell
				// just past the front and below the feet is empty (an edge) or when the cell at
				// the front of the bottom row is filled (a wall). State 4 makes the same checks on
				// the left side.
				switch(state[enemy])
				{
				case 3: //right
					if(
						(ThievesDenCanvas.camera.getCellType(xPos[enemy]+sprites[type[enemy]].cols+1, yPos[enemy]+sprites[type[enemy]].rows+1)==0)|
						(ThievesDenCanvas.camera.getCellType(xPos[enemy]+sprites[type[enemy]].cols+1, yPos[enemy]+sprites[type[enemy]].rows-1)!=0)						  
						)
					{
						state[enemy] = 4; 
					}
					
					break;
				case 4: //left
					if(
							(ThievesDenCanvas.camera.getCellType(xPos[enemy]-1, yPos[enemy]+sprites[type[enemy]].rows+1)==0)|
							(ThievesDenCanvas.camera.getCellType(xPos[enemy]-1, yPos[enemy]+sprites[type[enemy]].rows-1)!=0)						  
							)
					{
						state[enemy] = 3;
					}
					break;
				}
				

				
				switch( state[enemy] )
				{
				case 3: //right
					// Runs on even ticks only: speed 4 px and frames 0..3 cycling. The move below
					// also runs on even ticks only, so enemies average 2 px per tick.
					if((tickCount&0x01)==0)
					{
						if(type[enemy]==13)
						{
							xVelocity[enemy] = 4;
							direction[enemy] = 1;
							frameCounter[enemy]++;
							
							if( frameCounter[enemy] == 4)
								frameCounter[enemy] = 0;
							
							frame[enemy] = (byte)(0+ frameCounter[enemy]);
						}
					}
					break;	
				case 4: //left
					if((tickCount&0x01)==0)
					{
						if(type[enemy]==13)
						{
							xVelocity[enemy] = -4;
							direction[enemy] = 0;
							frameCounter[enemy]++;
							
							if( frameCounter[enemy] == 4)
								frameCounter[enemy] = 0;
							
							frame[enemy] = (byte)( frameCounter[enemy] );
						}
					}
					break;	
				//dying
				case 6: 
					xVelocity[enemy] = 0;
					frame[enemy] = (byte)(4+frameCounter[enemy]++);
					if( frameCounter[enemy] == 4 )
					{
						frameCounter[enemy] = 2;
						
						// Dying plays frames 4..7 once, then loops 6,7 by resetting the counter to
						// 2. yVelocity grows by one per loop, and the enemy is removed on the
						// loop where its old value is 21, the 22nd.
						if(yVelocity[enemy]++ > 20)
							removeObject(enemy);
					}
					break;                                                                      
				}
				
				//move the enemy
				if((tickCount&0x01)==0)
				{
					if(type[enemy]==13)
					{
						xPos[enemy] += xVelocity[enemy];
					}
				}
			}
			
			//update physics for the objects; the block slots are sorted once the loop is done
			boolean resort = false;
			// The block types handled here are clouds (8), triggers (9) and warp spawns (10).
			for(int block = STRT_BLOCKS; block < STRT_BLOCKS+blockCount; block++)
			{
				switch( type[ block ] )
				{
				case 8:  //cloud
					switch( state[block] )
					{
					// While falling, the speed grows by 8 eighths per tick up to 32, so the cloud
					// moves 1, 2, 3, then 4 px per tick.
					case 1:
						yVelocity[block] += 8;
						
						if( yVelocity[block] > 32 )
							yVelocity[block] = 32;
						break;
					case 2: //being pushed
						// On the first push tick the code checks the pixel column just outside the
						// side the cloud moves toward. If that column is blocked, the push ends at
						// once and the player steps 2 px back. Otherwise the cloud clears its
						// state 7 mark at the old cell; the mark is set again where the push ends.
						if(frameCounter[block] == 0)
						{
							if(!(((direction[block]==0)&(collidesTile(block,(byte)9)==0))|
									((direction[block]==1)&(collidesTile(block,(byte)10)==0))))
							{
								//blocked, release the player
								state[0] = 2;
								state[block] = 0;
								xPos[0] += (direction[0]==0)?2:-2;
								frame[0] = 10;
								frameCounter[block] = 0;
								break;
							}
							
							ThievesDenCanvas.camera.setCellState(xPos[block], yPos[block]+8, 0);
						}
							
						// After 8 steps of 2 px (counts 0..7) the cloud has moved 16 px. It then
						// marks its cell again and returns the player to still, which matches the
						// player's own 8-step push.
						if(frameCounter[block]>7)
						{
							//restore the platform
							ThievesDenCanvas.camera.setCellState(xPos[block], yPos[block]+8, 7);
							state[0] = 2;
							state[block] = 0;
							frame[0] = 10;
							frameCounter[block] = 0;
							break;
						}
						
						xPos[block] += (direction[block]==0)?-2:2;
						frameCounter[block]++;
						resort = true;
						break;
					}
					
					
					//add falling physics
					yPos[block] += yVelocity[block] >> 3;
					
					// The breaks above leave only the inner switch, so every cloud, pushed or not,
					// still runs this falling code. The player's speed is read here so that a
					// landing only marks the cell again when the player is not rising.
					final byte playerVel = yVelocity[0];
					
					//keep the draw order while falling
					if(yVelocity[block]>0)
						resort = true;
					
					//downward force
					boolean landed = false;
					// A cloud with no cell under either bottom corner becomes falling, even in the
					// middle of a push, and clears its mark each tick. A cloud that was falling
					// and now has support lands.
					if(yVelocity[block] >= 0 )
					{
						if(
								(collidesTile(block,IDX_BELOW_LEFT)==0)&
								(collidesTile(block,IDX_BELOW_RIGHT)==0)																			
						) //still in air
						{
							ThievesDenCanvas.camera.setCellState(xPos[block], yPos[block]+8, 0);
							state[block] = 1;
						}
						else if(state[block] == 1)
						{
							landed = true;
							state[block] = 0;
							yVelocity[block] = 0;
						}
					}
					
					
					if(landed & (playerVel>=0))
					{
						// Snaps the bottom edge up to the 8 px grid. Example: y 37 with 16 rows
						// gives (37+16)%8 = 5, so y becomes 32 and the bottom edge sits at 48.
						yPos[block] -= (yPos[block]+sprites[type[block]].rows)%8;
						
						//replace the platform as well
						ThievesDenCanvas.camera.setCellState(xPos[block], yPos[block]+8, 7);
					}
						
					break;
				case 9:  //trigger
					// Every block whose direction equals this trigger's link id, kept in its
					// frameCounter, is set to state 5 while a state 7 cell sits just above either
					// top corner of the trigger, and to state 0 otherwise. The trigger's frame
					// shows 1 or 0 to match.
					for(int j = STRT_BLOCKS; j < STRT_BLOCKS+blockCount; j++)
					{
						if(frameCounter[block] == direction[j])
						{
							//open the linked objects while something rests on top
							if((ThievesDenCanvas.camera.getCellType(xPos[block]+2, yPos[block]-1) != 7) && (ThievesDenCanvas.camera.getCellType(xPos[block]+sprites[type[block]].cols-2, yPos[block]-1) != 7))
							{
								frame[block] = 0;
								state[j] = 0;
							}
							else
							{
								frame[block] = 1;
								state[j] = 5;
							}
						}				
					}
					break;
				case 10: //warp spawn
					switch( state[block] )
					{
					// State 0 refills the column: frameCounter drops by 4 per tick down to 0,
					// setting the bits at each 4 px step back to 1. State 5, set by a trigger,
					// raises it by 4 per tick until it passes 32 (0, 4, ..., 36) and clears those
					// bits. Render shifts the bubble up by the same amount.
					case 0:
						if(frameCounter[block]>0)
						{
							frameCounter[block] -= 4;
							
							ThievesDenCanvas.camera.setCellBits(xPos[block]+3, (yPos[block]+sprites[type[block]].rows)-frameCounter[block], 1);

							if(visible[block])
							{
							}
						}
						break;
					case 5:
						if( frameCounter[block] <= 32 )
						{
							frameCounter[block] += 4;
							ThievesDenCanvas.camera.setCellBits(xPos[block]+3, (yPos[block]+sprites[type[block]].rows)-frameCounter[block], 0);
						}
						break;						
					}
				}
			}

			if(resort)
				sortObjects();
		}
		
		/**
		 * Runs the player's state machine from the input, then applies velocity, tile collisions,
		 * gravity and ladder exits, then checks the exit, the items and the enemies. Some branches
		 * return early and skip everything after them, including the physics.
		 */
		private void updatePlayer()
		{
			
			//keyboard input
			switch(state[0])
			{
			case 0:
				//walking right, stop when released
				if(!ThievesDenCanvas.rightHeld)
				{
					xVelocity[0] = 0;
					state[0] = 2;
				}
				
				// Walk frames are 1..4 when the head is clear and 14..17 when either top probe
				// hits a cell; the counter wraps at 4. Releasing the key stops the player on this
				// tick, but the animation still advances once.
				final int rightWalkStart = ((collidesTile(0, IDX_LEFT_TOP) == 0) & (collidesTile(0, IDX_RIGHT_TOP) == 0))?1:14;
				
				//walk animation
				frameCounter[0]++;
				
				if( frameCounter[0] == 4 ) 
					frameCounter[0] = 0;
					
				frame[0] = (byte)(rightWalkStart + frameCounter[0]);
				break;
			case 1:
				//walking left, stop when released
				if(!ThievesDenCanvas.leftHeld)
				{
					xVelocity[0] = 0;
					state[0] = 2;
				}
				
				//walk animation
				final int leftWalkStart = ((collidesTile(0, IDX_LEFT_TOP) == 0) & (collidesTile(0, IDX_RIGHT_TOP) == 0))?1:14;
				
				frameCounter[0]++;
				
				if( frameCounter[0] == 4 ) 
					frameCounter[0] = 0;
				
				frame[0] = (byte)(leftWalkStart + frameCounter[0]);
				break;
			case 2:
				//still
				xVelocity[0] = 0;
				yVelocity[0] = 0;
				frameCounter[0] = 0;
				
				// Standing still always unlocks the camera; the ledge drop and the item uses lock
				// it.
				ThievesDenCanvas.cameraLocked = false;
				
				//up on tile (ladder)
				if(ThievesDenCanvas.upHeld)
				{
					//check for ladders - top to bottom
					if((collidesTile(0, IDX_BELOW_LEFT)==3)&(!ThievesDenCanvas.rightHeld))
					{
						// Aligns x to the 16 px ladder column. If the probe no longer sees the
						// ladder cell after moving left, the ladder was in the next column, so 16
						// is added back.
						xPos[0] -= xPos[0]%16;
						
						if(collidesTile(0, IDX_BELOW_LEFT)!=3)
							xPos[0] += 16;
						
						yPos[0]++;
						direction[0] = 0;
						state[0] = 5;
						return;
					}
					else if((collidesTile(0, IDX_BELOW_RIGHT)==5)&(!ThievesDenCanvas.leftHeld))//bottom to top
					{
						xPos[0] -= xPos[0]%16;
						
						if(collidesTile(0, IDX_BELOW_RIGHT)!=5)
							xPos[0] += 16;
						
						yPos[0]++;
						direction[0] = 1;
						state[0] = 6;
						return;
					}
					else if((collidesTile(0, IDX_LEFT_TOP)==0)&(collidesTile(0, IDX_RIGHT_TOP)==0))//jump
					{
						// yVelocity is vertical speed in eighths of a pixel. Starting at -48, the
						// physics at the end applies -6 px this tick. State 3 then adds 8 per
						// tick: -5,-4,-3,-2,-1,0, for a 21 px rise before falling at up to 4 px
						// per tick.
						yVelocity[0] = -48;
						
						state[0] = 3;
						break;
					}
					
					break;
				}
				 //down on tile - top to bottom start
				else if((state[0] == 2)&ThievesDenCanvas.downHeld)
				{
					// Down enters the same ladders from their other end: cell 2 under the right
					// edge starts state 5 facing right, and cell 4 under the left edge starts
					// state 6 facing left.
					if(collidesTile(0, IDX_BELOW_RIGHT)==2)
					{
						xPos[0] -= xPos[0]%16;
						//shift onto ladder tile if required
						if(collidesTile(0, IDX_BELOW_RIGHT)!=2)
							xPos[0] += 16;
						
						yPos[0]++;
						direction[0] = 1;
						state[0] = 5;
						break;
					}
					else if(collidesTile(0, IDX_BELOW_LEFT)==4) //bottom to top start
					{
						xPos[0] -= xPos[0]%16;
						//shift onto ladder tile if required
						if(collidesTile(0, IDX_BELOW_LEFT)!=4)
							xPos[0] += 16;
						
						yPos[0]++;
						direction[0] = 0;
						state[0] = 6;
						break;
					}
				}
				
				//walk left
				if((state[0] == 2)&ThievesDenCanvas.leftHeld)
				{
					// Walking is 4 px per tick; the physics section below applies it.
					xVelocity[0] = -4;
					direction[0] = 0;
					state[0] = 1;
					break;
				}
				else if((state[0] == 2)&ThievesDenCanvas.rightHeld)//walk right
				{
					xVelocity[0] = 4;
					direction[0] = 1;
					state[0] = 0;
					break;
				}
				else if(state[0] == 2)
				{
					//drop off ledges
					if(direction[0] == 0)
					{	
						// While still and facing left, the code checks the cell under the point 5
						// px in from the left edge. If it is empty, x snaps to the next 8 px
						// boundary (21 becomes 24) and the ledge drop starts. Facing right snaps
						// down instead (21 becomes 16).
						if( ThievesDenCanvas.camera.getCellType(xPos[0]+5, yPos[0]+sprites[0].rows) == 0)
						{
							xPos[0] = (xPos[0]&~7)+8;
							state[0] = 8;
						}
					}
					else
					{
						if(ThievesDenCanvas.camera.getCellType(xPos[0]+sprites[0].cols-5, yPos[0]+sprites[0].rows) == 0)
						{
							xPos[0] = (xPos[0]&~7);
							state[0] = 8;
						}
					}
				}
				
				//use the selected item
				if((state[0] == 2)&ThievesDenCanvas.selectHeld)
				{
					// The flag is cleared so that one press starts one item use.
					ThievesDenCanvas.selectHeld = false;
					
					state[0] = 7;
					
					break;
				}

				// Frame 18 is the stand frame used when either top probe hits a cell; case 7
				// checks for it to abandon an item use.
				int standFrame = (collidesTile(0, IDX_LEFT_TOP) == 0) & (collidesTile(0, IDX_RIGHT_TOP) == 0)?0:18;
				
				frame[0] = (byte)standFrame;
				break;
			case 8: //drop from ledges
				// Runs for 12 ticks: the camera locks at 2, small steps of -1 and -3 px come at 6
				// and 8, then +8 px facing left or -4 px facing right at 10, and the player is
				// still at 12. The net move is +4 px facing left and -8 px facing right.
				frameCounter[0]++;
				
				switch(frameCounter[0])
				{
				case 2:
					ThievesDenCanvas.cameraLocked = true;
					frame[0] = 0;
					break;
				case 4:
					
					frame[0] = 1;
					break;
				case 6: //set off with walking
					frame[0] = 0;
					
					xPos[0] -= 1;
					
					break;
				case 8: //slow running start
					
					frame[0] = 1;
					
					xPos[0] -= 3;
					
					break;
				case 10: //full running
					frame[0] = 0;
					
					xPos[0]+= (direction[0]==0)?8:-4;
					
					break;
				case 12:
					state[0] = 2;
					break;
				}
				break;
			case 3: //jump
				
				// Gravity adds 8 eighths per tick, capped at 32. The player can steer in the air
				// at 4 px per tick.
				yVelocity[0] += 8;
				
				if( yVelocity[0] > 32 )
				yVelocity[0] = 32;

				//movement
				if(ThievesDenCanvas.leftHeld)
				{
					xVelocity[0] = -4;
					direction[0] = 0;
				}
				else if(ThievesDenCanvas.rightHeld)
				{
					xVelocity[0] = 4;
					direction[0] = 1;
				}
				else
					xVelocity[0] = 0;
				
				//jumping moving
				if(xVelocity[0]!=0)
				{
					//going up
					if(yVelocity[0]<0)
						frame[0] = 6;
					else //going down
						frame[0] = 8;
				}
				else //jumping frame
					frame[0] = 7;
				
				break;
				
			case 4: //push
				// Only on the first push tick is a block taken. Its bottom edge, measured with the
				// type 8 sprite, must be level with the player's, and its side must touch the
				// player's exactly. For example, facing left with the player at x 64, a block 16
				// px wide must sit at x 48.
				if(frameCounter[0] == 0)
				{
					xVelocity[0] = 0;
					yVelocity[0] = 0;


					//check for a box
					for(int block = STRT_BLOCKS; block < STRT_BLOCKS+blockCount; block++)
					{
						if(yPos[0]+sprites[0].rows == yPos[block]+sprites[8].rows)
						{
							int d = 1;
							//box must touch the player
							if(direction[0]==0)
							{
								d = xPos[0]-(xPos[block]+sprites[8].cols);
								
								if(d != 0) continue;
								direction[block] = 0;
							}
							else
							{
								d = xPos[block]-(sprites[8].cols+xPos[0]);
								
								if(d != 0) continue;
								direction[block] = 1;
							}
							
							//take the box
							state[block] = 2;
							frameCounter[block] = 0;
						}
					}
				}
				
				
				// Counts 0..7 move the player 2 px each, 16 px in all, in step with the pushed
				// cloud; count 8 returns to still.
				if(frameCounter[0] > 7)
				{
					state[0] = 2;
					break;
				}
				
				xPos[0] += (direction[0]==0)?-2:2;
				
				if(frameCounter[0] == 0)
				{
					//no frame change at 0
				}
				else
				{
					//standard frames
					 frame[0] =(byte)(10+frameCounter[0]%4);
				}
				
				frameCounter[0]++;
				
				break;
			case 5: //ladder up
				
				// input is +1 for left or up, -1 for right or down, and 0 with no key. The counter
				// is kept in 2..5 and steps by -input each tick, and each step moves the player by
				// the table below. Four ticks with input 1 go 5, 4, 3, 2 and move 8 px left and 8
				// px up; input -1 moves the reverse. A change of direction nudges the counter so
				// the cycle continues from a matching pose.
				int input = 0;
				
				if(ThievesDenCanvas.rightHeld|ThievesDenCanvas.downHeld)
				{
					input = -1;
					
					if(direction[0] != 1 )
					{
						//flip
						if( frameCounter[0] < 6 )
							frameCounter[0]++;
						else
							frameCounter[0] = 2;
					}
					
					direction[0] = 1;
				}
				else if(ThievesDenCanvas.leftHeld|ThievesDenCanvas.upHeld)
				{
					input = 1;
					
					if( direction[0] != 0)
					{
						//flip
						if(frameCounter[0] > 2 )
							frameCounter[0]--;
						else
							frameCounter[0] = 5;
					}			
					
					direction[0] = 0;
				}
				
				if(frameCounter[0] < 2)
					frameCounter[0] = 5;

				if(frameCounter[0] > 5)
					frameCounter[0] = 2;
				
				switch(frameCounter[0])
				{
				case 0: frame[0] = 1; break; //still
				case 1: frame[0] = 2; xPos[0]-=input*5; yPos[0]-=input; break;
				case 2: frame[0] = 3; xPos[0]-=input*3; yPos[0]-=input*3; break;
				case 3: frame[0] = 4; xPos[0]-=input*2; yPos[0]-=input; break;
				case 4: frame[0] = 1; xPos[0]-=input*2; yPos[0]-=input*3; break;
				case 5: frame[0] = 2; xPos[0]-=input*1; yPos[0]-=input; break;
				}
				
				frameCounter[0]-= input;
				break;
			// Mirrors state 5 with x moving the other way: input +1 (right or up) climbs 8 px
			// right and 8 px up per four ticks, and input -1 goes down to the left.
			case 6: //ladder down
				
				input = 0;
				
				if(ThievesDenCanvas.rightHeld|ThievesDenCanvas.upHeld)
				{
					input = 1;
					
					if(direction[0]!=1)
					{
						//flip
						if(frameCounter[0] > 2 )
							frameCounter[0]--;
						else
							frameCounter[0] = 5;
					}				

					direction[0] = 1;
				}
				else if(ThievesDenCanvas.leftHeld|ThievesDenCanvas.downHeld)
				{
					input = -1;
					
					if( direction[0] != 0 )
					{
						//flip
						if( frameCounter[0] < 6 )
						{
							frameCounter[0]++;
						}
						else
						{
							frameCounter[0] = 2;
						}
					}
						
					direction[0] =0;
				}
				
				//wrap internal behaviour
				if( frameCounter[0] < 2 )
					frameCounter[0] = 5;
				
				if( frameCounter[0] > 5 )
					frameCounter[0] = 2;
				
				//do frame application and adjustments here
				switch(frameCounter[0])
				{
				case 0: frame[0] = 1; break; //still
				case 1: frame[0] = 2; xPos[0]+=input*5; yPos[0]-=input; break;
				case 2: frame[0] = 3; xPos[0]+=input*3; yPos[0]-=input*3; break;
				case 3: frame[0] = 4; xPos[0]+=input*2; yPos[0]-=input; break;
				case 4: frame[0] = 1; xPos[0]+=input*2; yPos[0]-=input*3; break;
				case 5: frame[0] = 2; xPos[0]+=input*1; yPos[0]-=input; break;
				}
				
				frameCounter[0]-= input;
				break;
				
			case 7: //attack
				// Frame 18 means the player was last shown under a low ceiling, so the item use
				// ends at once.
				if ( frame[0] >= 18 )
				{
					state[0] = 2;
					return;
				}
				
				int dir = (direction[0]==0)?-1:1;
				
				// selectedIndex picks the item. Items 0..3 play actions that end in a
				// camera.updateCell call, 4 fires the projectile, and any other value, including
				// -1, returns to still. Each branch times its poses on frameCounter[0], which
				// advances once at the end of every tick that does not return.
				switch( ThievesDenCanvas.selectedIndex )
				{
				case 0:
					if(frameCounter[0] > 2)
						addStar(xPos[0]+(sprites[0].cols>>1), yPos[0]+sprites[0].rows, randomBelow(7)-3, -randomBelow(4));
					
					switch(frameCounter[0])
					{
					// Needs a type 6 cell 16 px ahead and one cell below the feet, with the two
					// cells above it empty. Otherwise the player goes back to still before
					// anything changes.
					case 0:
					{
						frame[0] = 0;
						
						int cellX = xPos[0]+(sprites[0].cols>>1)+(dir<0?-16:16);
						
						//needs ground and free space in front
						if(ThievesDenCanvas.camera.getCellType(cellX, yPos[0]+sprites[0].rows+8) != 6)
						{
							state[0] = 2;
							return;
						}
						if(ThievesDenCanvas.camera.getCellType(cellX, yPos[0]+sprites[0].rows-8) != 0)
						{
							state[0] = 2;
							return;
						}
						if(ThievesDenCanvas.camera.getCellType(cellX, yPos[0]+sprites[0].rows-16) != 0)
						{
							state[0] = 2;
							return;
						}
						break;
					}
					case 1:
						frame[0] = 9;
						break;
					case 2:
						// The pose is shifted for the animation and shifted back at count 15.
						xPos[0] += (dir<0)?-12:1;
						frame[0] = 1;
						ThievesDenCanvas.cameraLocked = true;
						break;
					case 3:
						frame[0] = 2;
						break;
					case 6:
						break;
					case 9:
						canvas.impactSound.trigger();
						break;
					case 12:
						canvas.impactSound.trigger();
						break;
					case 15:
					{
						canvas.impactSound.trigger();
						ThievesDenCanvas.cameraLocked = false;
						xPos[0] -= (dir<0)?-12:1;
						
						// Takes the cell in front, aligned to 16 px. Example: x 40 with 16
						// columns, facing right: the centre is 48, 56 & ~15 = 48, and adding 8
						// gives 56. updateCell then receives 56 at the feet row.
						int cellX = ((xPos[0]+(playerSprite.cols>>1)+(dir<0?-8:8))&~0xf)+8*dir;
						
						ThievesDenCanvas.camera.updateCell(cellX+(playerSprite.cols>>1)-8, yPos[0]+playerSprite.rows, false);
						
						state[0] = 2;
						
						//drop the used item and select the next one
						if(ThievesDenCanvas.selectedIndex != -1)
							ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] = false;
						
						// Consumes the used slot, then recomputes hasSelection from all slots.
						// With none left the index becomes -1. Otherwise it advances cyclically
						// over 0..4 to the next filled slot; for example, with slots T,F,T,F,F and
						// slot 0 used, it moves to 2. The loop always ends because hasSelection
						// means a filled slot exists.
						ThievesDenCanvas.hasSelection = false;
						for(int slot = 0; slot < ThievesDenCanvas.slotFilled.length; slot++)
							ThievesDenCanvas.hasSelection |= ThievesDenCanvas.slotFilled[slot];
						
						if(!ThievesDenCanvas.hasSelection)
							ThievesDenCanvas.selectedIndex = -1;
						else
						{
							ThievesDenCanvas.selectedIndex++;
							
							while(true)
							{
								if(ThievesDenCanvas.selectedIndex > 4)
									ThievesDenCanvas.selectedIndex = 0;
								
								if(!ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] & ThievesDenCanvas.hasSelection)
									ThievesDenCanvas.selectedIndex++;
								else
									break;
							}
						}
						break;
					}
					default:
						frame[0] = (byte)(0+frameCounter[0]%3);
						break;
					}
					break;
				case 1:
					// Stars start after count 3. The same ground checks as tool 0 are followed by
					// aligning x to the cell in front, plus 2 px toward it. Example: x 40 with 16
					// columns facing right becomes 48 + 2 = 50.
					if(frameCounter[0] > 3)
						addStar(xPos[0]+(sprites[0].cols>>1), yPos[0]+sprites[0].rows, randomBelow(7)-3, -randomBelow(4));
					
					switch(frameCounter[0])
					{
					case 0:
					{
						frame[0] = 0;
						
						int cellX = xPos[0]+(sprites[0].cols>>1)+(dir<0?-16:16);
						
						//needs ground and free space in front
						if(ThievesDenCanvas.camera.getCellType(cellX, yPos[0]+sprites[0].rows+8) != 6)
						{
							state[0] = 2;
							return;
						}
						if(ThievesDenCanvas.camera.getCellType(cellX, yPos[0]+sprites[0].rows-8) != 0)
						{
							state[0] = 2;
							return;
						}
						if(ThievesDenCanvas.camera.getCellType(cellX, yPos[0]+sprites[0].rows-16) != 0)
						{
							state[0] = 2;
							return;
						}
						
						//align to the cell in front
						int centerX = xPos[0]+(sprites[0].cols>>1);
						xPos[0] = ((centerX+(dir<0?-8:8))&~0xf)+2*dir;
						ThievesDenCanvas.cameraLocked = true;
						break;
					}
					case 1:
						frame[0] = 9;
						break;
					case 2:
						xPos[0] += 2*dir;
						frame[0] = 3;
						break;
					case 3:
						xPos[0] += 2*dir;
						yPos[0] -= 6;
						frame[0] = 5;
						break;
					case 4:
						xPos[0] += 2*dir;
						// Re-centres x for fallSprite, which render shows from count 3 on.
						xPos[0] = xPos[0]+(playerSprite.cols>>1)-(fallSprite.cols>>1);
						yPos[0] += 6;
						break;
					case 15:
						canvas.impactSound.trigger();
						yPos[0] -= 6;
						// y was lifted 6 px above, so adding 6 restores the feet row for the cell
						// update. At count 16, x shifts back by 7 facing right or forward by 16
						// facing left, and the player is lowered again.
						ThievesDenCanvas.camera.updateCell(xPos[0]+(sprites[0].cols>>1)-8, yPos[0]+6+playerSprite.rows, true);
						frame[0] = 5;
						break;
					case 16:
					{
						ThievesDenCanvas.cameraLocked = false;
						xPos[0] -= (dir<0)?-16:7;
						yPos[0] += 6;
						frame[0] = 3;
						state[0] = 2;
						
						//drop the used item and select the next one
						if(ThievesDenCanvas.selectedIndex != -1)
							ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] = false;
						
						ThievesDenCanvas.hasSelection = false;
						for(int slot = 0; slot < ThievesDenCanvas.slotFilled.length; slot++)
							ThievesDenCanvas.hasSelection |= ThievesDenCanvas.slotFilled[slot];
						
						if(!ThievesDenCanvas.hasSelection)
							ThievesDenCanvas.selectedIndex = -1;
						else
						{
							ThievesDenCanvas.selectedIndex++;
							
							while(true)
							{
								if(ThievesDenCanvas.selectedIndex > 4)
									ThievesDenCanvas.selectedIndex = 0;
								
								if(!ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] & ThievesDenCanvas.hasSelection)
									ThievesDenCanvas.selectedIndex++;
								else
									break;
							}
						}
						break;
					}
					default:
						//keep shaking
						switch(frameCounter[0] % 4)
						{
						//original sprite			
						case 0:
							frame[0] = 4;
							break;
						//duck
						case 1:
							frame[0] = 6;
							break;
						//original sprite
						case 2:
							frame[0] = 4;
							break;
						//lift + 1px
						case 3:
							frame[0] = 5;
							break;
						}
						break;
					}
					break;
				case 2:
					// Stars start at xPos+rows/2, yPos+rows/2 and move horizontally away from the
					// facing side, with a vertical speed of -2..2.
					if(frameCounter[0] > 2)
					{
						
						int hsx,hsy,hsm;
						if(dir == -1)
						{
							hsx = xPos[0]+(sprites[0].rows>>1);
							hsy = yPos[0]+(sprites[0].rows>>1);
							hsm = randomBelow(5);
						}
						else
						{
							hsx = xPos[0]+(sprites[0].rows>>1);
							hsy = yPos[0]+(sprites[0].rows>>1);
							hsm = -randomBelow(5);
						}
						
						addStar(hsx, hsy, hsm, -randomBelow(5)+2);
					}
					
					switch(frameCounter[0])
					{
					case 0:
						frame[0] = 0;
						
						// Needs a type 6 cell just beside the facing edge at the bottom row.
						if(ThievesDenCanvas.camera.getCellType(xPos[0]+(dir<0?-1:sprites[0].cols), yPos[0]+sprites[0].rows-1) != 6)
						{
							state[0] = 2;
							return;
						}
						
						ThievesDenCanvas.cameraLocked = true;
						break;
					case 1:
						frame[0] = 9;
						break;
					case 2:
						xPos[0] += (dir<0)?-13:0;
						frame[0] = 7;
						break;
					case 15:
					{
						canvas.impactSound.trigger();
						ThievesDenCanvas.cameraLocked = false;
						xPos[0] -= (dir<0)?-13:0;
						
						// cellOffs is where x+8 falls within its 16 px cell; it decides whether
						// the updated cell beside the player moves 8 px back. Examples facing
						// right with 16 columns: x 40 gives 0, so the cell is at 56; x 48 gives 8,
						// so the cell is at 48+16-8 = 56.
						int cellOffs = (xPos[0]+8)%16;
						
						ThievesDenCanvas.camera.updateCell(xPos[0]+(dir<0?-16-(cellOffs==8?-8:0):playerSprite.cols+(cellOffs>=8?-8:0)), yPos[0]+playerSprite.rows-16, false);
						
						state[0] = 2;
						
						//drop the used item and select the next one
						if(ThievesDenCanvas.selectedIndex != -1)
							ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] = false;
						
						ThievesDenCanvas.hasSelection = false;
						for(int slot = 0; slot < ThievesDenCanvas.slotFilled.length; slot++)
							ThievesDenCanvas.hasSelection |= ThievesDenCanvas.slotFilled[slot];
						
						if(!ThievesDenCanvas.hasSelection)
							ThievesDenCanvas.selectedIndex = -1;
						else
						{
							ThievesDenCanvas.selectedIndex++;
							
							while(true)
							{
								if(ThievesDenCanvas.selectedIndex > 4)
									ThievesDenCanvas.selectedIndex = 0;
								
								if(!ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] & ThievesDenCanvas.hasSelection)
									ThievesDenCanvas.selectedIndex++;
								else
									break;
							}
						}
						break;
					}
					default:
						// Frames 7..9, with an impact sound on even counts.
						frame[0] = (byte)(7+frameCounter[0]%3);
						
						if(frameCounter[0]%2 == 0)
							canvas.impactSound.trigger();
						break;
					}
					break;
				case 3:
					if(frameCounter[0] > 2)
					{
						
						int hsx,hsy,hsm;
						if(dir == -1)
						{
							hsx = xPos[0]+(sprites[0].rows>>1);
							hsy = yPos[0]+(sprites[0].rows>>1);
							hsm = randomBelow(5);
						}
						else
						{
							hsx = xPos[0]+(sprites[0].rows>>1);
							hsy = yPos[0]+(sprites[0].rows>>1);
							hsm = -randomBelow(5);
						}
						
						addStar(hsx, hsy, hsm, -randomBelow(5)+2);
					}
					
					switch(frameCounter[0])
					{
					case 0:
						frame[0] = 0;
						
						if(ThievesDenCanvas.camera.getCellType(xPos[0]+(dir<0?-1:sprites[0].cols), yPos[0]+sprites[0].rows-1) != 6)
						{
							state[0] = 2;
							return;
						}
						
						ThievesDenCanvas.cameraLocked = true;
						break;
					case 1:
						frame[0] = 9;
						break;
					case 2:
						xPos[0] += (dir<0)?-12:0;
						frame[0] = 10;
						break;
					case 15:
					{
						canvas.impactSound.trigger();
						ThievesDenCanvas.cameraLocked = false;
						xPos[0] -= (dir<0)?-12:0;
						
						int cellOffs = (xPos[0]+8)%16;
						
						ThievesDenCanvas.camera.updateCell(xPos[0]+(dir<0?-16-(cellOffs==8?-8:0):playerSprite.cols+(cellOffs>=8?-8:0)), yPos[0]+playerSprite.rows-16, true);
						
						state[0] = 2;
						
						//drop the used item and select the next one
						if(ThievesDenCanvas.selectedIndex != -1)
							ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] = false;
						
						ThievesDenCanvas.hasSelection = false;
						for(int slot = 0; slot < ThievesDenCanvas.slotFilled.length; slot++)
							ThievesDenCanvas.hasSelection |= ThievesDenCanvas.slotFilled[slot];
						
						if(!ThievesDenCanvas.hasSelection)
							ThievesDenCanvas.selectedIndex = -1;
						else
						{
							ThievesDenCanvas.selectedIndex++;
							
							while(true)
							{
								if(ThievesDenCanvas.selectedIndex > 4)
									ThievesDenCanvas.selectedIndex = 0;
								
								if(!ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] & ThievesDenCanvas.hasSelection)
									ThievesDenCanvas.selectedIndex++;
								else
									break;
							}
						}
						break;
					}
					default:
						frame[0] = (byte)(10+frameCounter[0]%2);
						break;
					}
					break;
				case 4: //rifle
					switch(frameCounter[0])
					{
					case 0: frame[0] = 0; break;
					case 1: frame[0] = 9; break;
					case 2: frame[0] = 0; break;
					// At count 3 the projectile in slot 2 starts 10 px left of the player or at
					// its right edge, 10 px below its top, and moves the way the player faces.
					case 3:
					{
						visible[2] = true;
						xPos[2] = (short)(xPos[0]+(direction[0]==0?(short)-10:sprites[0].cols));
						yPos[2] = (short)(yPos[0]+10);
						direction[2] = direction[0];
						
						frameCounter[2] = 0;
						
						//drop the used item and select the next one
						if(ThievesDenCanvas.selectedIndex != -1)
							ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] = false;
						
						ThievesDenCanvas.hasSelection = false;
						for(int slot = 0; slot < ThievesDenCanvas.slotFilled.length; slot++)
							ThievesDenCanvas.hasSelection |= ThievesDenCanvas.slotFilled[slot];
						
						if(!ThievesDenCanvas.hasSelection)
							ThievesDenCanvas.selectedIndex = -1;
						else
						{
							ThievesDenCanvas.selectedIndex++;
							
							while(true)
							{
								if(ThievesDenCanvas.selectedIndex > 4)
									ThievesDenCanvas.selectedIndex = 0;
								
								if(!ThievesDenCanvas.slotFilled[ThievesDenCanvas.selectedIndex] & ThievesDenCanvas.hasSelection)
									ThievesDenCanvas.selectedIndex++;
								else
									break;
							}
							
							state[0] = 2;
						}
						break;
					}
					default:
						 break;
					}
					break;
				default: //no tool
					state[0] = 2;
					break;
				}
				
				// Advances the item-use timeline; the early returns above skip this.
				frameCounter[0]++;
				break;
			}
			
			//move the player (even if no tiles to move in to)
			xPos[0] += xVelocity[0];
			// Velocity is applied before the collision checks, which then push the player back
			// onto the grid.
			yPos[0] += yVelocity[0] >> 3;
			
			// These keep this tick's speeds. The checks below zero xVelocity and yVelocity but
			// still need the direction of travel.
			final byte velX = xVelocity[0];
			final byte velY = yVelocity[0];
			// fixX and fixY flag a blocked axis for grid snapping. fallFrame asks for a stand
			// frame after a horizontal stop.
			byte fixX = 0;
			byte fixY = 0;
			byte fallFrame = 0;
			
			//attacking skips the physics and the checks below
			if(state[0] == 7)
				return;
			
			//horizontal collisions, not while on a ladder
			if((state[0]!=6)&(state[0]!=5))
			{
				// Moving right, the code probes the bottom-right cell, the right column scan and
				// the top-right cell. A hit on the bottom probe or the scan stops the player; the
				// top probe stops only a jump. A walk that stops becomes still.
				if(xVelocity[0] > 0) //going horizontal (right)
				{
					short ladder = collidesTile(0, IDX_RIGHT_BOTTOM);
					short wall = collidesTile(0, IDX_RIGHT_SCAN);
					short platform = collidesTile(0, IDX_RIGHT_TOP);
					
					if((wall != 0)|
							(ladder != 0)|
							((platform != 0)&(state[0]==3))
							)					
					{
						fixX = 1;
						xVelocity[0] = 0;
						
						if(state[0] != 3)
						{
							state[0] = 2;
							fallFrame = 1;
						}
					}
					
					//walking into a block starts a push
					if((ladder == 7)&(state[0]!=3))
					{
						// A state 7 cell at the front of the bottom row is a cloud, so walking
						// into it starts a push instead, unless the player is in the air.
						state[0] = 4;
						frame[0] = 10;
						frameCounter[0] = 0;
						fallFrame = 0;
					}
				}
				else if(xVelocity[0] < 0) //going horizontal (left)
				{
					short ladder = collidesTile(0, IDX_LEFT_BOTTOM);
					short wall = collidesTile(0, IDX_LEFT_SCAN);
					short platform = collidesTile(0, IDX_LEFT_TOP);
					
					if((wall != 0)|
							(ladder != 0)|
							((platform != 0)&(state[0]==3))
							)
					{
						fixX = 1;
						xVelocity[0] = 0;
						
						if(state[0] != 3)
						{
							state[0] = 2;
							fallFrame = 1;
						}
					}
					
					//walking into a block starts a push
					if((ladder == 7)&(state[0]!=3))
					{
						state[0] = 4;
						frame[0] = 10;
						frameCounter[0] = 0;
						fallFrame = 0;
					}
				}
				
				// Snaps to 8 px. Moving right, 45 becomes 40. Moving left, 45 becomes 48 and 40
				// stays 40.
				if(fixX != 0)
				{
					//clamp to grid
					if(velX > 0)
						xPos[0] -= (xPos[0]%8);
					else if(velX < 0)
						xPos[0] += (8-xPos[0]%8)%8;
				}
				
				//set frame if required
				if(fallFrame != 0)
				{
					frame[0] = (byte)((collidesTile(0, IDX_LEFT_TOP) != 0)?18:0);
				}
			}
			
			//apply gravity (if required) NO FALLING WHILE LADDER/WALL ATTATCHED
			if((state[0]!=6)&(state[0]!=5))
			{
				// When not rising and there is no cell under either bottom corner, the player is
				// in the air; this is how walking off an edge starts a fall. If the player was
				// already in the air, support means landing. Rising into a top cell only zeroes
				// the speed, so gravity starts the fall next tick and no snap happens.
				if(velY>=0)
				{
					//player in the air
					if((collidesTile(0, IDX_BELOW_LEFT)==0) && (collidesTile(0, IDX_BELOW_RIGHT)==0))
						state[0] = 3;
					else
					{
						//still in the air (falling)?
						if(state[0] == 3)
						{
							//player has landed
							fixY = 1;
							yVelocity[0] = 0;
							state[0] = 2;
						}
					}
				}
				else //still in the air (jumping)
				{
					if((collidesTile(0, IDX_LEFT_TOP)!=0)||(collidesTile(0, IDX_RIGHT_TOP)!=0))
					{
						fixY = 1;
						yVelocity[0] = 0;
					}
				}
			}
			else //ladder states
			{
				if(state[0] == 5)
				{
					// Each ladder ends on the cell types that start it. The exit reached while
					// moving up also clears upHeld, so a held up key does not act again in the
					// still state on the next tick.
					if(direction[0] == 1)
					if(collidesTile(0, IDX_BELOW_LEFT)==3)
					{
						//top of a ladder
						fixY = 1;
						state[0] = 2;
					}
					
					if(direction[0] == 0)
					if(collidesTile(0, IDX_BELOW_RIGHT)==2)
					{
						//bottom of a ladder
						fixY = 1;
						state[0] = 2;
						ThievesDenCanvas.upHeld = false;
					}
				}
				else if(state[0] == 6)
				{
					if(direction[0] == 0)
					if(collidesTile(0, IDX_BELOW_RIGHT)==5)
					{
						//top of a ladder
						fixY = 1;
						state[0] = 2;
					}
					
					if(direction[0] == 1)
					if(collidesTile(0, IDX_BELOW_LEFT)==4)
					{
						//bottom of a ladder
						fixY = 1;
						state[0] = 2;
						ThievesDenCanvas.upHeld = false;
					}
				}
					
			}
			
			//float to block size
			if(fixY!=0)
			{
				// A landing snaps down to the 8 px grid, so y 45 becomes 40. A head bump, where
				// velY is below 0, is not snapped.
				if(velY>=0)
					yPos[0] -= yPos[0]%8;
			}
			
			//level complete check
			if(visible[1])
			{
				// render's on-screen test sets visible[1], so the exit can only be entered while
				// it was on screen in the last frame. It also has to be open, which is state 1,
				// set when the last coin is taken.
				if(collides(1, 0))
				{
					if(state[1] == 1)
					{
						// If savedProgress is below stage, the canvas goes to state 200 with
						// setAction(2, 1), unless bought is set, in which case bought is cleared
						// instead. Otherwise, stage 10 with savedProgress 10 shows splash 3 and
						// returns to screen 0, and any other stage advances and resets the game
						// when bought is false. The return skips the item and enemy checks.
						if(ThievesDenCanvas.savedProgress < ThievesDenCanvas.stage)
						{
							if(!ThievesDenCanvas.bought)
							 {
								ThievesDenCanvas.state = 200;
						   		
								 canvas.setAction((short)2, (short)1);
						   		 
						   		 canvas.repaint();
							 }
							 else
								 ThievesDenCanvas.bought = false;	
						}
						else
						{
							//finished the game
							if(ThievesDenCanvas.savedProgress==10&ThievesDenCanvas.stage==10)
							{
								//show splash
								canvas.showSplash(3);
								//reinit
								ThievesDenCanvas.camera.built = false;
								ThievesDenCanvas.screenManager.loadScreen(0);
								ThievesDenCanvas.state = 1;
								return;
							}

							//initialize the game
							if(!ThievesDenCanvas.bought)
							{
								ThievesDenCanvas.stage++;
								ThievesDenCanvas.resetGame();
								canvas.showSplash(2);
							}
								
						}
						
						return;
					}
				}
			}
			
			//touching stuff
			for(int item = STRT_ITEMS; item < STRT_ITEMS+itemCount; item++)
			{
				if(visible[item])
				{
					if(collides(item, 0))
					{
						switch(type[item])
						{
						case 2://coins
							// coinCount is the number of coins still in the level. At zero the
							// exit's state becomes 1, which starts doorOffset growing and lets
							// the completion check below pass.
							ThievesDenCanvas.coinCount--;
							ThievesDenCanvas.lastSymbol = (byte)(state[item]-1);
							removeObject(item);
							
							//collected all the coins in the level
							if(ThievesDenCanvas.coinCount == 0)
							{
								//open exit
								state[1] = 1;
							}
							break;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							// Types 3..7 are the tools for slots 0..4. An item is picked up only
							// when its slot is empty, so a second copy stays in the level.
							// Touching an item still selects its slot if nothing is selected.
							byte index = (byte)(type[item]-3);
							
							if(!ThievesDenCanvas.slotFilled[index])
							{
								//Get Item
								removeObject(item);
								
								ThievesDenCanvas.slotFilled[index] = true;
							}
							
							//select an item if none are selected
							if(!ThievesDenCanvas.hasSelection)
							{
								ThievesDenCanvas.selectedIndex = index;
								ThievesDenCanvas.hasSelection = true;
							}
							
							break;
						}
					}
				}
			}
			
			//enemies
			for(int enemy = STRT_ENEMIES; enemy < STRT_ENEMIES+enemyCount; enemy++)
			{
				// An enemy that touches the player and is not dying pauses the calling thread for
				// a second, shows splash 1 and resets the game; the return ends this tick.
				if(visible[enemy]&(state[enemy]!=6))
				{
					if(collides(enemy, 0))
					{
						switch(type[enemy])
						{
						
						case 13://black dragon
							if(!(enemy >= STRT_ENEMIES+enemyCount))
							{
								try { Thread.sleep(1000);} catch(Exception e){}
								
								canvas.showSplash(1);
								
								ThievesDenCanvas.resetGame();
							}
							return;
						}
					}
				}
			}
		}
		
		/**
		 * Returns the remainder of a non-negated random value below range; for example,
		 * randomBelow(7) - 3 gives -3..3.
		 */
		private static int randomBelow(int range)
		{
			int r = ThievesDenCanvas.random.nextInt();
			
			if(r<0)
				r = -r;
			
			return r%range;
		}
		
		/**
		 * Animates and draws two moving objects and a pair of looping sprites in screen
		 * coordinates, with no view offset, using slots 77..79. Slot 78 draws with the player
		 * sprite and slot 79 with the type 13 sprite, and each respawns at random once off screen.
		 * It writes the frame and position of sprites[0] and sprites[13], which render also uses.
		 */
		public final void updateSpawns()
		{
			type[78] = 0;
			type[79] = 13;
			
			//types 0 and 13
			spawnTimer--;
			
			// & binds tighter than |, so a slot is visible while moving left until x plus three
			// sprite widths passes 0, or while moving right until x reaches 176.
			for(int i =78; i < 80; i++)
				visible[i] = ((direction[i]==0)&(xPos[i]+sprites[type[i]].cols*3>0) | ((direction[i]==1) &(xPos[i]<176) ));
			
			//init cloud enemy
			if( (!visible[78]) & (spawnTimer <= 0) )
			{
				// When the slot is off screen and the shared timer has run out, each call has a 5
				// in 100 chance (remainder magnitude 0..4 out of 0..99) to respawn it at y 4 or
				// 148. It enters from the left edge moving right or from x 176 moving left, and
				// the timer then waits 5 calls.
				if(Math.abs(ThievesDenCanvas.random.nextInt()%100)<5)
				{
					spawnTimer = 5;
					yPos[78] = (ThievesDenCanvas.random.nextInt()%2==0)?4:148;
					
					if(ThievesDenCanvas.random.nextInt()%2==0)
					{
						xPos[78] = -sprites[0].cols;
						direction[78] = 1;
					}
					else
					{
						xPos[78] = (176);
						direction[78] = 0;
					}
				}
			}
			
			//init dragon enemy
			if( (!visible[79]) & (spawnTimer <= 0) )
			{
				if(Math.abs(ThievesDenCanvas.random.nextInt()%100)<5)
				{
					spawnTimer = 5;
					yPos[79] = (ThievesDenCanvas.random.nextInt()%2==0)?4:148;
					
					if(ThievesDenCanvas.random.nextInt()%2==0)
					{
						xPos[79] = -sprites[13].cols;
						direction[79] = 1;
					}
					else
					{
						xPos[79] = (176);
						direction[79] = 0;
					}
				}
			}
			
			if(visible[78])
			{
				// When both objects share a row and move opposite ways, slot 78 turns so that both
				// head the same direction.
				if((yPos[78] == yPos[79]))
				{
					if((direction[78] != direction[79]))
					direction[78] = (direction[78]==0)?(byte)1:(byte)0;
				}
				
				// Slot 78 cycles frames 1..4 and slot 79 frames 0..3, and each moves 4 px per
				// call.
				frame[78] = (byte)(1+frameCounter[78]++%4);
				
				if( frameCounter[78] == 4 )
					frameCounter[78] = 0;
				
				xPos[78] += (direction[78]==0)?-4:4;
			}
			
			if(visible[79])
			{
				frame[79] = (byte)(0+frameCounter[79]++%4);
				
				if( frameCounter[79] == 4 )
					frameCounter[79] = 0;
				
				xPos[79] += (direction[79]==0)?-4:4;
			}
			
			
			// frame[77] cycles through every frame of sprites[11]; when it held the last index,
			// the post-increment check wraps it to 0.
			if( frame[77]++ == sprites[11].frameCount-1 )
				frame[77] = 0;
			
			//animated pair at both sides
			ThievesDenCanvas.graphics.setClip(0,0,176,208);
			
			sprites[11].frame = frame[77];
			sprites[11].setPosition(16,136);
			sprites[11].draw();
			sprites[11].setPosition(144,136);
			sprites[11].draw();
			
			//cloud
			if(visible[78])
			{
				sprites[0].frame = frame[78];
				sprites[0].altFrameCount = (direction[78]==0)?8192:0;
				sprites[0].setPosition(xPos[78], yPos[78]);
				sprites[0].draw();
			}
			
			//dragon
			if(visible[79])
			{
				sprites[13].frame = frame[79];
				sprites[13].altFrameCount = (direction[79]==0)?8192:0;
				sprites[13].setPosition(xPos[79], yPos[79]+4);
				sprites[13].draw();
			}
		}
		
		/**
		 * Sets each object's visible flag from an on-screen test against a 176 by 192 view at
		 * TileMap.viewPixelX/Y, then draws in a fixed order: the exit with its markers and door,
		 * effects, items, blocks, the projectile, enemies, the player and finally the stars.
		 * updatePlayer's exit check and its item and enemy loops read these flags on the next
		 * tick.
		 */
		public final void render()
		{
			visible[1] = (((xPos[1]+sprites[type[1]].cols)>TileMap.viewPixelX)&(xPos[1]<(TileMap.viewPixelX+176))&((yPos[1]+sprites[type[1]].rows)>TileMap.viewPixelY)&(yPos[1]<(TileMap.viewPixelY+192)));

			//exit
			if( visible[1] )
			{
				final int px = xPos[1]-TileMap.viewPixelX;
				final int py = yPos[1]-TileMap.viewPixelY;
				
				
				// The exit is drawn rows % 5 px lower than its position.
				sprites[1].setPosition(px, py + sprites[1].rows%5);
				sprites[1].draw();
				
				//collected coin markers
				for( int k = 0; k<ThievesDenCanvas.coinTotal; k++)
				{
					int hx = 0;
					int hy = 0;
				
					// Only nine marker positions exist (k 0..8). coinTotal counts every coin spawned,
					// so a tenth coin's marker falls back to offset (0, 0).
					switch(k)
					{
					case 0: hx = 14; hy = 4;  break;
					case 1: hx = 8;  hy = 4;  break;
					case 2: hx = 20; hy = 4;  break;
					case 3: hx = 2;  hy = 4;  break;
					case 4: hx = 26; hy = 4;  break;
					
					case 5: hx = 2;  hy = 12; break;
					case 6: hx = 26; hy = 12; break;
					
					case 7: hx = 2;  hy = 19; break;
					case 8: hx = 26; hy = 19; break;
					}
					
					// coinCount is the number of coins still in the level, so markers from index
					// coinCount up show frame 1. With 5 coins and 2 left, markers 0 and 1 show
					// frame 0 and markers 2..4 frame 1. The door is drawn inside this loop, so
					// with coinTotal 0 it is not drawn.
					markerSprite.frame = (k>=ThievesDenCanvas.coinCount)?1:0;
					markerSprite.setPosition(px + hx,py + hy);
					markerSprite.draw();
					
					//mask and draw
					ThievesDenCanvas.graphics.setClip(px + 8,py + 11,14,22);
					
					//shift the spr. box
					doorSprite.setPosition(px+8,py+11-doorOffset);				
					// The sprite is drawn doorOffset pixels higher inside the 14 by 22 clip set
					// above, so it slides upward as the exit opens.
					doorSprite.draw();
					ThievesDenCanvas.graphics.setClip(0,0,176,208);
				}
			}
			
			for(int index = STRT_EFFECT; index < STRT_EFFECT+effectCount; index++)
			{
				// Type 12 borrows sprite 1. Type 11 advances one frame per render and wraps at its
				// frame count.
				int t = type[index];
				
				//type 12 uses sprite 1
				if(type[index] == 12) t = 1;
				
				if(type[index] == 11)
				{
					frame[index]++;
					
					if( frame[index] >= sprites[t].frameCount)
						frame[index] = 0;
					
					sprites[t].frame = frame[index];
				}
				
				//update visibility and drawing
				visible[index] = (((xPos[index]+sprites[t].cols)>TileMap.viewPixelX)&(xPos[index]<(TileMap.viewPixelX+176))&((yPos[index]+sprites[t].rows)>TileMap.viewPixelY)&(yPos[index]<(TileMap.viewPixelY+192)));
				
				if(visible[index])
				{
					sprites[t].setPosition(xPos[index] - TileMap.viewPixelX,yPos[index] - TileMap.viewPixelY);
					sprites[t].draw();
				}
			}
			
			for(int index = STRT_ITEMS; index < STRT_ITEMS+itemCount; index++)
			{
				visible[index] = (((xPos[index]+sprites[type[index]].cols)>TileMap.viewPixelX)&(xPos[index]<(TileMap.viewPixelX+176))&((yPos[index]+sprites[type[index]].rows)>TileMap.viewPixelY)&(yPos[index]<(TileMap.viewPixelY+192)));
				
				if(visible[index])
				{
					final int j = (type[index]);
					
					// Items are lifted by an offset based on their rows: 4 when rows is a multiple
					// of 4, otherwise 1 + rows % 4; for example, 13 rows gives 2.
					byte yOffs = (byte)(((sprites[j].rows%4)==0)?(4+(sprites[j].rows%4)):(1+(sprites[j].rows%4)));
					
					sprites[j].frame = frame[index];
					sprites[j].setPosition(xPos[index] - TileMap.viewPixelX,yPos[index] - TileMap.viewPixelY+yOffs);
					sprites[j].altFrameCount = (direction[index]==0)?8192:0;
					sprites[j].draw();
					
					if(j == 2)
					{
						// A coin draws its symbol over itself, using frame state - 1, which is in
						// 0..7.
						ThievesDenCanvas.symbolSprite.frame = state[index]-1;
						ThievesDenCanvas.symbolSprite.setPosition(xPos[index] - TileMap.viewPixelX+1,yPos[index] - TileMap.viewPixelY+yOffs+2);				
						ThievesDenCanvas.symbolSprite.draw();
					}
				}
			}
			
			//blocks
			for(int block = STRT_BLOCKS; block < STRT_BLOCKS+blockCount; block++)
			{
				//update visibility
				visible[block] = (((xPos[block]+sprites[type[block]].cols)>TileMap.viewPixelX)&(xPos[block]<(TileMap.viewPixelX+176))&((yPos[block]+sprites[type[block]].rows)>TileMap.viewPixelY)&(yPos[block]<(TileMap.viewPixelY+192)));
				
				if(visible[block])
				{
					final int j = (type[block]);
					
					//for cloud
					byte yOffs = (byte)((j==8)?4:0);
					
					//pick the alternate sprite for type 9
					if(j==9) sprites[9] = (levelFlags[ThievesDenCanvas.stage-1])?altSpriteA:altSpriteB;
					
					//spawn smoke
	    			if(j==10)
	    			{
	    				// The bubble is clipped to its own size and drawn frameCounter px higher,
	    				// so it rises out of the clip as a trigger raises the counter. The clip is
	    				// reset before the block sprite is drawn.
	    				ThievesDenCanvas.graphics.setClip(xPos[block] - TileMap.viewPixelX+3,yPos[block] - TileMap.viewPixelY+6, bubbleSprite.cols, bubbleSprite.rows);
	    				bubbleSprite.setPosition(xPos[block] - TileMap.viewPixelX+3,yPos[block] - TileMap.viewPixelY+6-frameCounter[block]);
	    				bubbleSprite.draw();
	    				ThievesDenCanvas.graphics.setClip(0,0,176,208);
	    			}
	    			
	    			sprites[j].frame = frame[block];
					sprites[j].setPosition(xPos[block] - TileMap.viewPixelX,yPos[block] - TileMap.viewPixelY+yOffs);
					sprites[j].draw();
				}
			}
			
			//player projectile
			if(visible[2])
			{
				sprites[7].setPosition(xPos[2] - TileMap.viewPixelX,yPos[2] - TileMap.viewPixelY);
				// The frame cycles 1..8 or 8..1 by frameCounter[2] & 7, chosen by the player's
				// current direction.
				sprites[7].frame = (direction[0]==1)?(1+(frameCounter[2]&7)):(8-(frameCounter[2]&7));
				sprites[7].draw();     			    				    			
			}
			
			//enemies
			for(int enemy = STRT_ENEMIES; enemy < STRT_ENEMIES+enemyCount; enemy++)
			{
				visible[enemy] = (((xPos[enemy]+sprites[type[enemy]].cols)>TileMap.viewPixelX)&(xPos[enemy]<(TileMap.viewPixelX+176))&((yPos[enemy]+sprites[type[enemy]].rows)>TileMap.viewPixelY)&(yPos[enemy]<(TileMap.viewPixelY+192)));
				
				if(visible[enemy])
				{
					final int j = (type[enemy]);
					
					// A nonzero yVelocity means a dying enemy. It is drawn yVelocity px lower
					// inside a clip of its own size plus 4 rows, so it sinks out of view as the
					// count grows.
					if( yVelocity[enemy] != 0 )
	    			{
	    				ThievesDenCanvas.graphics.setClip( xPos[enemy] - TileMap.viewPixelX,yPos[enemy] - TileMap.viewPixelY, sprites[type[enemy]].cols, sprites[type[enemy]].rows+4 );
	    			}
					
					sprites[j].frame = frame[enemy];
					sprites[j].setPosition(xPos[enemy] - TileMap.viewPixelX,yPos[enemy] - TileMap.viewPixelY+yVelocity[enemy]+4);
					sprites[j].altFrameCount = (direction[enemy]==0)?8192:0;
					sprites[j].draw();
	    			
					if( yVelocity[enemy] != 0 )
	    			{
	    				ThievesDenCanvas.graphics.setClip(0,0,176,208);
	    			}
				}
			}
			
			//player drawing here
			
			switch(state[0])
			{
			case 7: //attack
				
				switch(ThievesDenCanvas.selectedIndex)
				{
				case -1:
										
					break;
				case 0:
				case 1:
				case 2:
				case 3:
					// Tools 0..3 switch to fallSprite after count 2 and otherwise keep the sprite
					// already in sprites[0]. The rifle shows jumpSprite only at count 3.
					sprites[0] = (frameCounter[0]>2)?fallSprite:sprites[0];
					break;
				case 4:
					sprites[0] = (frameCounter[0]==3)?jumpSprite:playerSprite;
					break;
				}
				
				break;
			case 8:
				
				//drop from ledge
				if(frameCounter[0]<6)
					sprites[0] = playerSprite;
				else if(frameCounter[0]<10)
					sprites[0] = altPlayerSprite;
				else
					sprites[0] = playerSprite;
				
				break;
			default://normal sprite
				sprites[0] = playerSprite;
				break;
			}
			
			//offset placement (vertical position of player)
			sprites[0].frame = frame[0];
			sprites[0].setPosition(xPos[0]-TileMap.viewPixelX,yPos[0]-TileMap.viewPixelY+4);
			sprites[0].altFrameCount = (direction[0]==0)?8192:0;
			sprites[0].draw();
			
			// Stars are drawn last so they cover everything else.
			drawStars();
		}
	}
