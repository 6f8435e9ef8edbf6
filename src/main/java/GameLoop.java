/**
 * Per-frame game logic. Elements live in GemBoard.cells and are referred to everywhere by their
 * vector slot: cellSlots, pendingCells, effect elementIndex and GridCursor.heldSlot. Any removal
 * from cells must therefore renumber all of these. Positions are pixels on a 20 px grid, with each
 * element drawn 2 px inside its cell.
 */
public final class GameLoop implements Resources
{
	/**
	 * Shared accumulators for the four recursive run counters below. Each counter adds one per
	 * matching neighbour and returns the field, not the value of its own recursive call. Every
	 * caller must reset the field to 0 right after reading it, or the next count starts from the
	 * old total.
	 */
	private static int horizontalMatchLeft;
	private static int horizontalMatchRight;
	private static int verticalMatchUp;
	private static int verticalMatchDown;
	
	/**
	 * Frames since the last spawned element. The spawn block in update compares it with
	 * Game.timeLimit and sets it back to 0.
	 */
	private static int dropTimer;
	/**
	 * Incremented on each frame a key is held while the cursor is free. Only the value 1 and
	 * values above 5 move the cursor, which gives one step on press and then auto-repeat.
	 */
	public static int moveTick;
	/**
	 * Counts frames within a second. It is reset only once it exceeds GameCanvas.frameRate, so one
	 * second spans frameRate + 1 calls to update.
	 */
	public static int frameTick;
	public static int seconds;
	public static int minutes;
	/**
	 * A value of -1 means idle. Once it is set to 0 or 1, it advances once per second, and on
	 * reaching 2 it returns to -1 and clears BattleScene.paused.
	 */
	private static int waitOverCounter = -1;
	/**
	 * Result holder for the findLandRow recursion. Each level of the recursion copies it back as
	 * its return value.
	 */
	private static int landedCellRow = 0;
	
	/**
	 * Runs one frame. It handles the clock, then input, then landing, upward flight, collisions,
	 * spawning, removal above the limit, clearing animation and effect lifetimes, in that order.
	 * Each stage has its own try/catch, so an exception in one stage is logged and the later
	 * stages still run in the same frame.
	 */
	public static void update() {
		
		//---フレームと経過時間のカウント
		if (++frameTick > GameCanvas.frameRate) {
			// Starting from 0, frameTick takes the values 1 through frameRate without tripping. It
			// trips on frameRate + 1 and drops back to 0 here.
			frameTick = 0;
			GameLoop.seconds++;
			
			//---待機カウンターが2に達したら一時停止を解除する
			if (GameLoop.waitOverCounter >= 0 && GameLoop.waitOverCounter < 2) {
				GameLoop.waitOverCounter++;
				if (GameLoop.waitOverCounter == 2) {
					GameLoop.waitOverCounter = -1;
					BattleScene.paused = false;
				}
			}
			
			//---繰り上がり時間による計算
			if (GameLoop.seconds >= 60) {
				GameLoop.seconds = 0;
				GameLoop.minutes++;
				
				//---目標数が無い場合、落下間隔を短くし落下速度を上げる
				if (Game.opponentLife == -1) {
					if (GameLoop.minutes > 0) {
						if (GameCanvas.scoreA < 3) {
							GameCanvas.scoreA++;
							Game.timeLimit -= 5;
						}
						if (GameCanvas.scoreB < 3) {
							GameCanvas.scoreB++;
							Game.fallSpeed += 2;
						}
					}
				}
			}
		}
		
		// Input stage. Free-cursor and held-group modes are selected by GridCursor.moveState, and
		// only the first pressed key in the order down, left, right, up, fire acts each frame.
		try
		{
			//---グループを掴んでいない時はカーソルを移動する
			if (GridCursor.moveState == 0)
			{
				if (GameCanvas.downKey)
				{
					// The check passes only at moveTick 1, so a press moves once. Ticks 2 to 5 do
					// nothing, and from tick 6 the else branch moves one cell on every frame.
					if (++GameLoop.moveTick % 5 == 1 && GameLoop.moveTick < 5)
					{
						// The lowest allowed y is headerY + rows·20 - 40, which is row rows-2.
						// That keeps cursor row + 1, read by swapCursorElements, inside the grid.
						// For example, with 12 rows and headerY 0, y stops at 200, which is row
						// 10.
						if (GridCursor.pixelY < BattleScene.headerY + Game.rows * 20 - 40)
						{
							GridCursor.pixelY += 20;
						}
					}
					else if (GameLoop.moveTick > 5 && GridCursor.pixelY < BattleScene.headerY + Game.rows * 20 - 40)
					{
						GridCursor.pixelY += 20;
					}
				}
				else if (GameCanvas.leftKey)
				{
					if (++GameLoop.moveTick % 5 == 1 && GameLoop.moveTick < 5)
					{
						// The left edge is headerX, which is column 0.
						if (GridCursor.pixelX > BattleScene.headerX)
						{
							GridCursor.pixelX -= 20;
						}
					}
					else if (GameLoop.moveTick > 5 && GridCursor.pixelX > BattleScene.headerX)
					{
						GridCursor.pixelX -= 20;
					}
				}
				else if (GameCanvas.rightKey)
				{
					if (++GameLoop.moveTick % 5 == 1 && GameLoop.moveTick < 5)
					{
						// The right limit is headerX + (columns - 1)·20, the last column.
						if (GridCursor.pixelX < BattleScene.headerX + Game.columns * 20 - 20)
						{
							GridCursor.pixelX += 20;
						}
					}
					else if (GameLoop.moveTick > 5 && GridCursor.pixelX < BattleScene.headerX + Game.columns * 20 - 20)
					{
						GridCursor.pixelX += 20;
					}
				}
				else if (GameCanvas.upKey)
				{
					if (++GameLoop.moveTick % 5 == 1 && GameLoop.moveTick < 5)
					{
						// Before moving up, findDropTarget may grab a flying group below the
						// cursor and switch to held mode.
						findDropTarget();
						if (GridCursor.pixelY > BattleScene.headerY)
						{
							GridCursor.pixelY -= 20;
						}
					}
					else if (GameLoop.moveTick > 5)
					{
						findDropTarget();
						if (GridCursor.pixelY > BattleScene.headerY)
						{
							GridCursor.pixelY -= 20;
						}
					}
				}
				else if (GameCanvas.fireKey)
				{
					try
					{
						// The same tick schedule applies as for the direction keys. fireKey is
						// also cleared here, so a swap needs the key to be set again.
						if (++GameLoop.moveTick % 5 == 1 && GameLoop.moveTick < 5)
						{
							GameCanvas.fireKey = false;
							// computeCell runs first because swapCursorElements indexes the grid
							// by GridCursor.column and row.
							GridCursor.computeCell();
							try
							{
								swapCursorElements();
							}
							catch (Exception ex)
							{
								System.out.println("------move----- " + ex.toString());
							}
						}
						else if (GameLoop.moveTick > 5)
						{
							GameCanvas.fireKey = false;
							GridCursor.computeCell();
							swapCursorElements();
						}
					}
					catch (Exception ex2)
					{
						System.out.println("move----- " + ex2.toString());
					}
				}
			}
			//---掴んでいるグループ内で移動・入れ替えする
			else
			{
				if (GameCanvas.downKey)
				{
					GameCanvas.downKey = false;
					shiftCursor((byte)1, (byte)1);
				}
				else if (GameCanvas.leftKey)
				{
					GameCanvas.leftKey = false;
					shiftCursor((byte)(-1), (byte)0);
				}
				else if (GameCanvas.rightKey)
				{
					GameCanvas.rightKey = false;
					shiftCursor((byte)1, (byte)0);
				}
				else if (GameCanvas.upKey)
				{
					GameCanvas.upKey = false;
					shiftCursor((byte)(-1), (byte)1);
				}
				else if (GameCanvas.fireKey)
				{
					GameCanvas.fireKey = false;
					// The held element is swapped with the element 20 px below it, located by
					// pixel position.
					GridCursor.computeCell();
					swapCursorTarget();
				}
			}
		}
		catch(Exception ex3)
		{
			System.out.println("Exception - moveRule()");
		}
		
		try
		{
			// Falling (state 6) elements step toward their landing cell, and matches are checked
			// on landing.
			landElements();
		}
		catch (Exception ex4) {
			System.out.println("Exception - elementsDrop()");
		}
		
		try
		{
			// Upward-moving elements (states 3 and 7) move, and effects are pinned under their
			// elements.
			flyElements();
		}
		catch (Exception ex5) {
			System.out.println("Exception - elementsFly()");
		}
		
		try
		{
			// Flying elements in the same column merge groups or snap together.
			resolveFlyCollisions();
		}
		catch (Exception ex6) {
			System.out.println("Exception - elementFlyCollision()");
		}
		
		//---一定間隔で新しい要素を降らせる
		try
		{
			// One element spawns every timeLimit frames, and the timer is reset to 0 on spawn. It
			// is compared with >= so that drops go on when timeLimit shrinks below it.
			if (++GameLoop.dropTimer >= Game.timeLimit) {
				// The new element starts in state 6, falling. Its row and targetY are recomputed
				// by landElements on every frame, so the initial targetY is only provisional.
				final Element element;
				(element = new Element()).type = GemBoard.pickType();
				// nextInt may be negative, and % keeps the sign. abs maps the result into
				// 0..level-1. For example, -7 % 5 = -2 becomes 2.
				element.column = (byte)Math.abs(GemBoard.random.nextInt() % Game.level);
				element.targetY = element.row * 20 + BattleScene.headerY + 2;
				element.x = element.column * 20 + BattleScene.headerX + 2;
				// The start y is dropRow·20, with no headerY offset, unlike targetY and x.
				element.y = Game.dropRow * 20;
				element.state = 6;
				GemBoard.cells.addElement(element);
				// The effect is given cells.size() - 1, which is the slot just filled by
				// addElement.
				Effects.addEffect(element, (byte)2, (byte)2, GemBoard.cells.size() - 1);
				GameLoop.dropTimer = 0;
			}
		}
		catch (Exception ex8) {
			System.out.println("Exception - elementRain()");
		}
		
		try
		{
			// Game.bonusLimit is the y line. Elements above it that are neither falling nor lifted
			// are removed.
			removeFallenElements(Game.bonusLimit);
		}
		catch (Exception ex9) {
			System.out.println("Exception - elementsDestroy() " + ex9.toString());
		}
		
		try
		{
			// Advances the clearing animation for the slots listed in pendingCells.
			updateLiveElements();
		}
		catch (Exception ex10) {
			System.out.println("Exception - elementsLive()");
		}
		
		try
		{
			// Counts effect lifetimes down and drops expired effects.
			updateEffects();
		}
		catch (Exception ex11) {
			System.out.println("Exception - effectLive()");
		}
	}
	
	//---セルの上下左右で揃った数を数え、加点して消去する
	private static void scoreCellMatches(final int column, final int row) {
		final int countPrevRun = countPrevRun(column, row);
		GameLoop.horizontalMatchLeft = 0;
		final int countNextRun = countNextRun(column, row);
		GameLoop.horizontalMatchRight = 0;
		final int countPrevCol = countPrevCol(column, row);
		GameLoop.verticalMatchUp = 0;
		final int countNextCol = countNextCol(column, row);
		GameLoop.verticalMatchDown = 0;
		final int horizontalCount = countPrevRun + countNextRun;
		final int verticalCount = countPrevCol + countNextCol;
		if (horizontalCount == 2) {
			Game.combo += 300;
			BattleScene.updateScore();
		}
		if (horizontalCount == 3) {
			Game.combo += 400;
			BattleScene.updateScore();
		}
		if (horizontalCount == 4) {
			Game.combo += 500;
			BattleScene.updateScore();
		}
		if (verticalCount == 2) {
			Game.combo += 300;
			BattleScene.updateScore();
		}
		if (verticalCount == 3) {
			Game.combo += 400;
			BattleScene.updateScore();
		}
		if (verticalCount == 4) {
			Game.combo += 500;
			BattleScene.updateScore();
		}
		// Together the three branches fire exactly when countPrevRun + countNextRun is at least 2.
		// For example, with left 1 and right 1, clearRun covers column-1 through column+1.
		if (countPrevRun >= 2) {
			clearRun(column, row, 0, countPrevRun, countNextRun);
		}
		else if (countNextRun >= 2) {
			clearRun(column, row, 0, countPrevRun, countNextRun);
		}
		else if (countPrevRun > 0 && countNextRun > 0) {
			clearRun(column, row, 0, countPrevRun, countNextRun);
		}
		// The vertical branches likewise fire exactly when countPrevCol + countNextCol is at least
		// 2. Only one vertical clearRun runs per call.
		if (countPrevCol >= 2) {
			clearRun(column, row, 1, countPrevCol, countNextCol);
		}
		else if (countPrevCol > 0 && countNextCol > 0) {
			clearRun(column, row, 1, countPrevCol, countNextCol);
		}
		else if (countNextCol >= 2) {
			clearRun(column, row, 1, countPrevCol, countNextCol);
		}
		else if (countPrevCol > 0 && countNextCol > 0) {
			clearRun(column, row, 1, countPrevCol, countNextCol);
		}
		// Must run after the clears, so that elements launched with group 0 receive a fresh group
		// number.
		nextGroup();
		// When a line clears directly below the cursor row, the cursor keeps holding the element
		// at the cursor row. heldSlot becomes that element's slot and heldGroup its group.
		if ((horizontalCount >= 2 || verticalCount >= 2) && GridCursor.column == column && GridCursor.row + 1 == row) {
			// cellSlots, not indexAt, is used here, so the slot comes from the grid as it stood
			// before this frame's removals.
			final byte index = Game.cellSlots[column][row - 1];
			final Element element = (Element)GemBoard.cells.elementAt(index);
			GridCursor.heldSlot = index;
			GridCursor.moveState = 1;
			GridCursor.heldGroup = element.group;
		}
	}
	
	//---ピクセル座標版の揃い判定
	private static void scoreCellMatchesScaled(final int x, final int y) {
		final int countPrevRunScaled = countPrevRunScaled(x, y);
		GameLoop.horizontalMatchLeft = 0;
		final int countNextRunScaled = countNextRunScaled(x, y);
		GameLoop.horizontalMatchRight = 0;
		final int countPrevColScaled = countPrevColScaled(x, y);
		GameLoop.verticalMatchUp = 0;
		final int countNextColScaled = countNextColScaled(x, y);
		GameLoop.verticalMatchDown = 0;
		final int horizontalCount = countPrevRunScaled + countNextRunScaled;
		final int verticalCount = countPrevColScaled + countNextColScaled;
		if (horizontalCount == 2) {
			Game.combo += 300;
			BattleScene.updateScore();
		}
		if (horizontalCount == 3) {
			Game.combo += 400;
			BattleScene.updateScore();
		}
		if (horizontalCount == 4) {
			Game.combo += 500;
			BattleScene.updateScore();
		}
		if (verticalCount == 2) {
			Game.combo += 300;
			BattleScene.updateScore();
		}
		if (verticalCount == 3) {
			Game.combo += 400;
			BattleScene.updateScore();
		}
		if (verticalCount == 4) {
			Game.combo += 500;
			BattleScene.updateScore();
		}
		// As in the grid version, the branches fire exactly when the horizontal total is at least
		// 2.
		if (countPrevRunScaled >= 2) {
			clearRunScaled(x, y, 0, countPrevRunScaled, countNextRunScaled);
		}
		else if (countNextRunScaled >= 2) {
			clearRunScaled(x, y, 0, countPrevRunScaled, countNextRunScaled);
		}
		else if (countPrevRunScaled > 0 && countNextRunScaled > 0) {
			clearRunScaled(x, y, 0, countPrevRunScaled, countNextRunScaled);
		}
		if (countPrevColScaled >= 2) {
			clearRunScaled(x, y, 1, countPrevColScaled, countNextColScaled);
		}
		else if (countPrevColScaled > 0 && countNextColScaled > 0) {
			clearRunScaled(x, y, 1, countPrevColScaled, countNextColScaled);
		}
		else if (countNextColScaled >= 2) {
			clearRunScaled(x, y, 1, countPrevColScaled, countNextColScaled);
		}
		else if (countPrevColScaled > 0 && countNextColScaled > 0) {
			clearRunScaled(x, y, 1, countPrevColScaled, countNextColScaled);
		}
		nextGroup();
	}
	
	//---水平方向の左を数える
	private static int countPrevRun(final int column, final int row) {
		// Recursion depth is at most the run length. Types of 6 or more never match.
		if (column - 1 >= 0 && Game.cellTypes[column][row] == Game.cellTypes[column - 1][row] && Game.cellTypes[column][row] < 6) {
			// The walk continues left while the neighbour has the same type. For example, types
			// 4,4,4 in columns 0 to 2 give 2 when started at column 2.
			++GameLoop.horizontalMatchLeft;
			countPrevRun(column - 1, row);
		}
		return GameLoop.horizontalMatchLeft;
	}
	
	private static int countPrevRunScaled(final int x, final int y) {
		// colorAt must not be -1, so an empty position never starts or extends a run. Each step
		// rescans the whole cell vector up to four times.
		if (x - 20 >= 0 && colorAt(x, y) != -1 && colorAt(x, y) == colorAt(x - 20, y) && colorAt(x, y) < 6) {
			++GameLoop.horizontalMatchLeft;
			countPrevRunScaled(x - 20, y);
		}
		return GameLoop.horizontalMatchLeft;
	}
	
	//---水平方向の右側を数える
	private static int countNextRun(final int column, final int row) {
		// The right bound is Game.level, the same limit used for spawn columns, not Game.columns.
		if (column + 1 < Game.level && Game.cellTypes[column][row] == Game.cellTypes[column + 1][row] && Game.cellTypes[column][row] < 6) {
			++GameLoop.horizontalMatchRight;
			countNextRun(column + 1, row);
		}
		return GameLoop.horizontalMatchRight;
	}
	
	private static int countNextRunScaled(final int x, final int y) {
		// The bound is level·20 in the same pixel space as x.
		if (x + 20 < Game.level * 20 && colorAt(x, y) != -1 && colorAt(x, y) == colorAt(x + 20, y) && colorAt(x, y) < 6) {
			++GameLoop.horizontalMatchRight;
			countNextRunScaled(x + 20, y);
		}
		return GameLoop.horizontalMatchRight;
	}
	
	//---垂直方向の上を数える
	private static int countPrevCol(final int column, final int row) {
		// Counts matching cells above, toward row 0.
		if (row - 1 >= 0 && Game.cellTypes[column][row] == Game.cellTypes[column][row - 1] && Game.cellTypes[column][row] < 6) {
			++GameLoop.verticalMatchUp;
			countPrevCol(column, row - 1);
		}
		return GameLoop.verticalMatchUp;
	}
	
	private static int countPrevColScaled(final int x, final int y) {
		if (y - 20 >= 0 && colorAt(x, y) != -1 && colorAt(x, y) == colorAt(x, y - 20) && colorAt(x, y) < 6) {
			++GameLoop.verticalMatchUp;
			countPrevColScaled(x, y - 20);
		}
		return GameLoop.verticalMatchUp;
	}
	
	//---垂直方向の下を数える
	private static int countNextCol(final int column, final int row) {
		// Counts matching cells below, up to row rows-1.
		if (row + 1 < Game.rows && Game.cellTypes[column][row] == Game.cellTypes[column][row + 1] && Game.cellTypes[column][row] < 6) {
			++GameLoop.verticalMatchDown;
			countNextCol(column, row + 1);
		}
		return GameLoop.verticalMatchDown;
	}
	
	private static int countNextColScaled(final int x, final int y) {
		// Vertical counterpart of countNextRunScaled, bounded by rows·20.
		if (y + 20 < Game.rows * 20 && colorAt(x, y) != -1 && colorAt(x, y) == colorAt(x, y + 20) && colorAt(x, y) < 6) {
			++GameLoop.verticalMatchDown;
			countNextColScaled(x, y + 20);
		}
		return GameLoop.verticalMatchDown;
	}
	
	//---揃った要素を消去状態にし、上の要素を打ち上げる
	private static synchronized void clearRun(final int column, final int row, final int direction, final int before, final int after) {
		for (int i = -before; i < after + 1; ++i) {
			byte index = 0;
			if (direction == 0) {
				if ((index = Game.cellSlots[column + i][row]) == -1) {
					return;
				}
				// For a horizontal run, each cell's own column is launched from the row above the
				// run.
				launchColumn(column + i, row - 1);
			}
			else if (direction == 1) {
				if ((index = Game.cellSlots[column][row + i]) == -1) {
					return;
				}
				// For a vertical run, the column is launched from row-1 on every step, whatever i
				// is.
				launchColumnHard(column, row - 1);
			}
			final Element element = (Element)GemBoard.cells.elementAt(index);
			if (direction == 0) {
				// Game.dropSpeed is negative, since resolveFlyCollisions sets it to -10, so these
				// speeds move elements up. Vertical runs get 3/2 of it: -10·3/2 = -15.
				element.speed = Game.dropSpeed;
			}
			if (direction == 1) {
				element.speed = (byte)(Game.dropSpeed * 3 / 2);
			}
			element.state = 3;
			element.lifePhase = 2;
			++element.chainCount;
			element.marked = true;
			// The slot is stored as a decimal string and read back with CharIndex.parse.
			// removeFallenElements renumbers these entries whenever a slot is removed.
			GemBoard.pendingCells.addElement(new StringBuffer().append("").append(index).toString());
			// Clearing the type stops this cell from matching again while it flies.
			Game.cellTypes[element.column][element.row] = -1;
			// An effect or trail is added only if the element has none yet, which is shown by a
			// negative index.
			if (element.effectIndex < 0) {
				Effects.addEffect(element, (byte)0, (byte)0, index);
			}
			if (element.trailIndex < 0) {
				Effects.addTrail(element);
			}
		}
	}
	
	//---ピクセル座標版の消去処理
	private static synchronized void clearRunScaled(final int x, final int y, final int direction, final int before, final int after) {
		// Pixel-space version of clearRun. Horizontal launches scale speed by the element's
		// chainCount, and every cleared group passes through scoreChain.
		for (int i = -before; i < after + 1; ++i) {
			int index = 0;
			if (direction == 0) {
				// indexAt finds the element sitting exactly on this pixel position. A result of -1
				// ends the whole run.
				if ((index = indexAt(x + i * 20, y)) == -1) {
					return;
				}
				// clearColumnDown does more than launch: every element stacked above is also put
				// into the clearing animation and pendingCells.
				clearColumnDown(x + i * 20, y - 20);
			}
			else if (direction == 1) {
				if ((index = indexAt(x, y + i * 20)) == -1) {
					return;
				}
				clearColumnDownSlow(x, y - 20);
			}
			final Element element = (Element)GemBoard.cells.elementAt(index);
			// The chain bonus is applied at most once per distinct group in a row, because
			// scoreChain ignores a repeated group.
			scoreChain(element.group);
			BattleScene.updateScore();
			element.state = 3;
			if (direction == 0) {
				// A (byte) cast keeps the low 8 bits. With dropSpeed -10, chainCount 2 gives -20,
				// while chainCount 13 gives -130, which wraps to 126.
				element.speed = (byte)(Game.dropSpeed * element.chainCount);
			}
			if (direction == 1) {
				element.speed = (byte)(Game.dropSpeed * 3 / 2);
			}
			element.lifePhase = 2;
			element.marked = true;
			GemBoard.pendingCells.addElement(new StringBuffer().append("").append(index).toString());
			Game.cellTypes[element.column][element.row] = -1;
			if (element.effectIndex < 0) {
				Effects.addEffect(element, (byte)0, (byte)0, index);
			}
			if (element.trailIndex < 0) {
				Effects.addTrail(element);
			}
		}
	}
	
	//---飛行中の要素同士のぶつかり判定
	private static void resolveFlyCollisions() {
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element = (Element)GemBoard.cells.elementAt(i);
			// Game.dropSpeed is reset to -10 on every pass, so whenever the vector is not empty,
			// later launches use -10 as the base upward speed.
			Game.dropSpeed = -10;
			if (element.state == 3) {
				combineFalling(element);
			}
			else if (element.state == 7) {
				Game.dropSpeed = -10;
				for (int j = 0; j < GemBoard.cells.size(); ++j) {
					final Element other;
					// Only the element whose slot equals linkIndex matters. The snap happens once
					// the lifted element is within one cell below it, and places the lifted
					// element 30 px below it with the same group and speed.
					if ((other = (Element)GemBoard.cells.elementAt(j)).x == element.x && other.state != 0 && element.linkIndex == j && element.y <= other.y + 20) {
						element.group = other.group;
						element.y = other.y + 20 + 10;
						element.speed = other.speed;
						// If the partner is not itself linked, both elements turn into falling
						// elements together.
						if (other.linkIndex < 0) {
							other.state = 6;
							element.state = 6;
						}
					}
				}
				System.out.println("wqqqqqqqqqqqqqq");
			}
		}
	}
	
	//---新しいグループなら連鎖として加点する
	private static void scoreChain(final int group) {
		// A group counts as a new chain only when it differs from the last one scored. Groups 3,
		// 3, 4 in sequence give two chains and +2000 to combo.
		if (group != Game.lastMove) {
			Game.lastMove = group;
			Game.chain++;
			Game.shaking = true;
			Game.combo += 1000;
			BattleScene.updateScore();
		}
	}
	
	//---ぶつかった要素を同じグループにまとめる
	private static synchronized void combineFalling(final Element element) {
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element2 = (Element)GemBoard.cells.elementAt(i);
			if (element.x == element2.x && element.group != element2.group && element2.state != 0 && element2.state != 7) {
				if (element2.group > 0) {
					if (element2.y >= element.y - 20) {
						++element.chainCount;
						// With dropSpeed -10 this adds (-20)/3, which truncates to -6. The element
						// moves upward faster, and its speed is then copied to the whole merged
						// group.
						element.speed += (Game.dropSpeed << 1) / 3;
						for (int j = 0; j < GemBoard.cells.size(); ++j) {
							final Element element3;
							// Both the absorbed group and the element's own group receive the new
							// speed and chainCount. Each visit passes through scoreChain, which
							// scores only on a change of group.
							if ((element3 = (Element)GemBoard.cells.elementAt(j)).group == element2.group) {
								element3.group = element.group;
								element3.speed = element.speed;
								element3.chainCount = element.chainCount;
								scoreChain(element3.group);
							}
							else if (element3.group == element.group) {
								scoreChain(element3.group);
								element3.speed = element.speed;
								element3.chainCount = element.chainCount;
							}
						}
					}
					System.out.println("sssssssssssssss");
				}
				else if (element2.group < 0 && element2.y >= element.y - 20) {
					// A negative-group element is placed directly above this one and joins its
					// group. Then the whole group takes this element's state, speed and
					// chainCount.
					element.speed += Game.dropStep;
					element2.y = element.y - 20;
					element2.state = 3;
					element2.speed = element.speed;
					element2.group = element.group;
					for (int k = 0; k < GemBoard.cells.size(); ++k) {
						final Element element4;
						if ((element4 = (Element)GemBoard.cells.elementAt(k)).group == element.group) {
							element4.state = element.state;
							element4.speed = element.speed;
							element4.chainCount = element.chainCount;
						}
					}
				}
			}
		}
	}
	
	//---同じ列の上に持ち上げ中の要素があるか判定
	private static boolean isBlockedAbove(final Element element) {
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element2 = (Element)GemBoard.cells.elementAt(i);
			if (element.x == element2.x && element2.state != 0 && element.y > element2.y && element2.state == 7) {
				return true;
			}
		}
		return false;
	}
	
	//---同じ列で最も下にある別グループの要素に連結する
	private static void attachToNeighbor(final Element element) {
		int lowestY = -1;
		byte lowestIndex = -1;
		for (byte index = 0; index < GemBoard.cells.size(); ++index) {
			final Element element2 = (Element)GemBoard.cells.elementAt(index);
			if (element.x == element2.x && element2.state != 0 && element2.y > lowestY && element2.group != element.group && lowestIndex != index) {
				lowestY = element2.y;
				lowestIndex = index;
			}
		}
		if (lowestIndex != -1) {
			element.linkIndex = lowestIndex;
			final Element element3 = (Element)GemBoard.cells.elementAt(lowestIndex);
			// If the element is at most one cell below the found element, it snaps to exactly 20
			// px below it and takes that element's group and speed at once.
			if (element.y <= element3.y + 20) {
				element.group = element3.group;
				element.y = element3.y + 20;
				element.speed = element3.speed;
			}
		}
	}
	
	//---カーソルの下にある飛行中のグループを掴む
	private static void findDropTarget() {
		int lowestY = 0;
		for (byte index = 0; index < GemBoard.cells.size(); ++index) {
			final Element element;
			// Elements are drawn 2 px inside their cells, so x - 2 is compared with the cursor's
			// cell x.
			if ((element = (Element)GemBoard.cells.elementAt(index)).x - 2 == GridCursor.pixelX && element.group > 0 && GridCursor.pixelY < element.y && GridCursor.moveState != 1) {
				if (element.y >= lowestY) {
					lowestY = element.y;
				}
				for (byte index2 = 0; index2 < GemBoard.cells.size(); ++index2) {
					final Element element2 = (Element)GemBoard.cells.elementAt(index2);
					// For example, if a group has members at y 102 and 122, visiting y 122 sets
					// lowestY to 122 and holds the member at y 102. Once moveState is 1, the outer
					// test skips the rest of the scan.
					if (lowestY == element2.y + 20 && GridCursor.pixelX == element2.x - 2 && element.group == element2.group) {
						GridCursor.moveState = 1;
						GridCursor.heldSlot = index2;
						GridCursor.heldGroup = element2.group;
					}
				}
			}
		}
	}
	
	//---掴んでいるグループ内でカーソルを移動する
	private static void shiftCursor(final byte direction, final byte axis) {
		int maxY = 0;
		int maxX = 0;
		int minY = 500;
		int minX = 500;
		
		// The held element is read once, so every test in the loop below uses the position from
		// before this call.
		final Element element = (Element)GemBoard.cells.elementAt(GridCursor.heldSlot);
		
		for (byte index = 0; index < GemBoard.cells.size(); ++index) {
			final Element element2;
			if ((element2 = (Element)GemBoard.cells.elementAt(index)).group == element.group) {
				if (element2.y > maxY) {
					maxY = element2.y;
				}
				if (element2.x > maxX) {
					maxX = element2.x;
				}
				if (element2.y < minY) {
					minY = element2.y;
				}
				if (element2.x < minX) {
					minX = element2.x;
				}
			}
		}
		
		for (byte index = 0; index < GemBoard.cells.size(); ++index) {
			final Element other = (Element)GemBoard.cells.elementAt(index);
			switch (axis) {
			case 0: {
				switch (direction) {
				case -1: {
					if (element.column > 0 && element.y == other.y) {
						if (element.x > minX) {
							// Any element 20 px to the left on the same y becomes the held slot,
							// including one outside the group.
							if (element.x == other.x + 20) {
								GridCursor.heldSlot = index;
							}
							continue;
						}
						// At the left edge of the group the hold is released. The heldSlot test
						// makes this happen once, even though later elements in the loop also
						// match.
						if (GridCursor.heldSlot != -1) {
							GridCursor.heldSlot = -1;
							GridCursor.targetX -= 20;
							GridCursor.heldGroup = -1;
							GridCursor.moveState = 0;
							GridCursor.moveToTarget();
							continue;
						}
						continue;
					}
					else {
						continue;
					}
				}
				case 1: {
					if (element.column < Game.columns - 1 && element.y == other.y) {
						if (element.x < maxX) {
							if (element.x == other.x - 20) {
								GridCursor.heldSlot = index;
							}
							continue;
						}
						if (GridCursor.heldSlot != -1) {
							GridCursor.heldSlot = -1;
							GridCursor.targetX += 20;
							GridCursor.heldGroup = -1;
							GridCursor.moveState = 0;
							GridCursor.moveToTarget();
							continue;
						}
						continue;
					}
					else {
						continue;
					}
				}
				default: {
					continue;
				}
				}
			}
			case 1: {
				switch (direction) {
				case -1: {
					// direction -1 selects the element exactly 20 px above, at a smaller y. The
					// minY/maxY test only checks the held element's own y against the group's
					// range.
					if (element.x == other.x && element.y >= minY && element.y <= maxY && element.y == other.y + 20) {
						GridCursor.heldSlot = index;
						continue;
					}
					continue;
				}
				case 1: {
					if (element.x == other.x && element.y >= minY && element.y <= maxY && element.y == other.y - 20) {
						GridCursor.heldSlot = index;
						continue;
					}
					continue;
				}
				default:
				{
					continue;
				}
				}
			}
			default: {
				continue;
			}
			}
		}
	}
	
	//---掴んでいる要素にカーソルを追従させ、上端に達したら離す
	private static synchronized void updateCursorDrop() {
		if (GridCursor.heldSlot != -1) {
			final Element element;
			GridCursor.targetX = (element = (Element)GemBoard.cells.elementAt(GridCursor.heldSlot)).x - 2;
			if ((GridCursor.targetY = element.y - 2) <= Game.bonusLimit + 20) {
				GridCursor.heldGroup = -1;
				GridCursor.heldSlot = -1;
				GridCursor.moveState = 0;
				GridCursor.moveToTarget();
			}
		}
	}
	
	//---新しいグループ番号を割り当てる
	private static void nextGroup() {
		// Group numbers cycle 1 to 8. After 8 comes 1, so numbers are reused after eight calls,
		// and 0 is never produced here.
		if (GemBoard.lastGroup < 8) {
			GemBoard.lastGroup++;
		}
		else {
			GemBoard.lastGroup = 1;
		}
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element;
			// && binds tighter than ||, so this reads (group 0 and state 3) or (state 7 and group
			// 0). Elements in other states keep group 0.
			if ((element = (Element)GemBoard.cells.elementAt(i)).group == 0 && element.state == 3 || element.state == 7 && element.group == 0) {
				element.group = GemBoard.lastGroup;
			}
		}
	}
	
	//---上にある要素を打ち上げる
	private static void launchColumn(final int column, int row) {
		// Launches every element stacked above until an empty cell. Only cellTypes is cleared, so
		// they stop matching; cellSlots keeps the slot until rebuildGrid.
		byte index;
		// Stops at row -1 or at the first cell with no slot.
		while (row >= 0 && (index = Game.cellSlots[column][row]) != -1) {
			final Element element;
			(element = (Element)GemBoard.cells.elementAt(index)).speed = Game.dropSpeed;
			element.state = 3;
			Game.cellTypes[element.column][element.row] = -1;
			--row;
		}
	}
	
	/**
	 * Same walk as launchColumn, but with speed dropSpeed·3/2, which is -15 when dropSpeed is -10.
	 */
	private static void launchColumnHard(final int column, int row) {
		byte index;
		while (row >= 0 && (index = Game.cellSlots[column][row]) != -1) {
			final Element element;
			(element = (Element)GemBoard.cells.elementAt(index)).speed = (byte)(Game.dropSpeed * 3 / 2);
			element.state = 3;
			Game.cellTypes[element.column][element.row] = -1;
			--row;
		}
	}
	
	/**
	 * Walks upward from (x, y) in 20 px steps while an element sits exactly there. Each element
	 * found gains chainCount, gets speed dropSpeed·chainCount, and enters the clearing animation
	 * and pendingCells.
	 */
	private static void clearColumnDown(final int x, int y) {
		int indexAt;
		while ((indexAt = indexAt(x, y)) != -1) {
			final Element element = (Element)GemBoard.cells.elementAt(indexAt);
			++element.chainCount;
			BattleScene.updateScore();
			element.state = 3;
			element.speed = (byte)(Game.dropSpeed * element.chainCount);
			element.lifePhase = 2;
			element.marked = true;
			GemBoard.pendingCells.addElement(new StringBuffer().append("").append(indexAt).toString());
			Game.cellTypes[element.column][element.row] = -1;
			if (element.effectIndex < 0) {
				Effects.addEffect(element, (byte)0, (byte)0, indexAt);
			}
			if (element.trailIndex < 0) {
				Effects.addTrail(element);
			}
			y -= 20;
		}
	}
	
	/**
	 * Same walk as clearColumnDown, but with the fixed speed dropSpeed·3/2 whatever the
	 * chainCount.
	 */
	private static void clearColumnDownSlow(final int x, int y) {
		int indexAt;
		while ((indexAt = indexAt(x, y)) != -1) {
			final Element element = (Element)GemBoard.cells.elementAt(indexAt);
			++element.chainCount;
			BattleScene.updateScore();
			element.state = 3;
			element.speed = (byte)(Game.dropSpeed * 3 / 2);
			element.lifePhase = 2;
			element.marked = true;
			GemBoard.pendingCells.addElement(new StringBuffer().append("").append(indexAt).toString());
			Game.cellTypes[element.column][element.row] = -1;
			if (element.effectIndex < 0) {
				Effects.addEffect(element, (byte)0, (byte)0, indexAt);
			}
			if (element.trailIndex < 0) {
				Effects.addTrail(element);
			}
			y -= 20;
		}
	}
	
	/**
	 * Linear scan for an exact pixel match. If several elements share the position, the one in the
	 * last slot wins, and -1 is returned when none does.
	 */
	private static int colorAt(final int x, final int y) {
		byte type = -1;
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element;
			if ((element = (Element)GemBoard.cells.elementAt(i)).x == x && element.y == y) {
				type = element.type;
			}
		}
		return type;
	}
	
	/**
	 * Same scan as colorAt, but it returns the slot. The last matching slot wins, and the result
	 * is -1 when nothing sits exactly there.
	 */
	private static int indexAt(final int x, final int y) {
		int found = -1;
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element;
			if ((element = (Element)GemBoard.cells.elementAt(i)).x == x && element.y == y) {
				found = i;
			}
		}
		return found;
	}
	
	/**
	 * Rebuilds both grids from scratch using only landed (state 0) elements, after any change of
	 * slot numbering. Slots are cast to byte, so a slot can be stored only up to 127.
	 */
	private static void rebuildGrid() {
		for (int i = 0; i < Game.columns; ++i) {
			for (int j = 0; j < Game.rows; ++j) {
				Game.cellSlots[i][j] = -1;
				Game.cellTypes[i][j] = -1;
			}
		}
		for (int k = 0; k < GemBoard.cells.size(); ++k) {
			final Element element;
			if ((element = (Element)GemBoard.cells.elementAt(k)).state == 0) {
				Game.cellSlots[element.column][element.row] = (byte)k;
				Game.cellTypes[element.column][element.row] = element.type;
			}
			else if (element.row + 1 < Game.rows && Game.cellSlots[element.column][element.row + 1] == -1) {
				Game.cellSlots[element.column][element.row] = -1;
				Game.cellTypes[element.column][element.row] = -1;
			}
		}
	}
	
	//---列の着地する行を求める
	public static int findLandRow(final int column, final int row) {
		if (Game.cellTypes[column][row] != -1) {
			GameLoop.landedCellRow = row - 1;
		}
		else {
			if (row + 1 >= Game.rows) {
				return Game.rows - 1;
			}
			GameLoop.landedCellRow = findLandRow(column, row + 1);
		}
		return GameLoop.landedCellRow;
	}
	
	//---落下中の要素を着地させ、揃いを判定する
	private static void landElements() {
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element;
			if ((element = (Element)GemBoard.cells.elementAt(i)).state == 6) {
				if (element.y < element.targetY) {
					// The landing row is recomputed from row 0 on every frame, so the target
					// follows cells that fill or clear during the fall.
					element.row = (byte) findLandRow(element.column, 0);
					element.targetY = element.row * 20 + BattleScene.headerY + 2;
					// The element steps by fallSpeed + speed, but the last step lands exactly on
					// targetY. colorAt and indexAt match on exact pixel equality, so a landed
					// element must sit precisely on its cell position.
					if (element.targetY - element.y >= Game.fallSpeed + element.speed) {
						element.y += Game.fallSpeed + element.speed;
					}
					else {
						element.y += element.targetY - element.y;
					}
					// Keeps a held cursor following its element while the element falls.
					updateCursorDrop();
				}
				if (element.y >= element.targetY) {
					// On landing, the element joins the grid and loses its group, link and speed.
					// It releases the cursor if its group was held. Landing in row 0 loses the round (roundResult 2).
					Effects.removeEffect(element.effectIndex, element);
					element.state = 0;
					element.linkIndex = -1;
					if (GridCursor.heldGroup == element.group) {
						GridCursor.heldGroup = -1;
						GridCursor.heldSlot = -1;
						GridCursor.moveState = 0;
					}
					element.group = 0;
					element.speed = 0;
					// The slot i is valid until the next removal, when rebuildGrid renumbers it.
					Game.cellSlots[element.column][element.row] = (byte)i;
					Game.cellTypes[element.column][element.row] = element.type;
					if (element.row == 0) {
						GameCanvas.inGameLoop = true;
						Game.roundResult = 2;
					}
					final byte column = element.column;
					final byte row = element.row;
					// This local holds the column and shadows the static field of the same name.
					// The static field is still what the counters increment and what is reset
					// below.
					final byte horizontalMatchLeft = column;
					final int countPrevRun = countPrevRun(horizontalMatchLeft, row);
					GameLoop.horizontalMatchLeft = 0;
					final int countNextRun = countNextRun(horizontalMatchLeft, row);
					GameLoop.horizontalMatchRight = 0;
					final int countPrevCol = countPrevCol(horizontalMatchLeft, row);
					GameLoop.verticalMatchUp = 0;
					final int countNextCol = countNextCol(horizontalMatchLeft, row);
					GameLoop.verticalMatchDown = 0;
					final int horizontalCount = countPrevRun + countNextRun;
					final int verticalCount = countPrevCol + countNextCol;
					if (horizontalCount == 2) {
						Game.combo += 300;
						BattleScene.updateScore();
					}
					if (horizontalCount == 3) {
						Game.combo += 400;
						BattleScene.updateScore();
					}
					if (horizontalCount == 4) {
						Game.combo += 500;
						BattleScene.updateScore();
					}
					if (verticalCount == 2) {
						Game.combo += 300;
						BattleScene.updateScore();
					}
					if (verticalCount == 3) {
						Game.combo += 400;
						BattleScene.updateScore();
					}
					if (verticalCount == 4) {
						Game.combo += 500;
						BattleScene.updateScore();
					}
					if (countPrevRun >= 2) {
						clearRun(horizontalMatchLeft, row, 0, countPrevRun, countNextRun);
					}
					else if (countNextRun >= 2) {
						clearRun(horizontalMatchLeft, row, 0, countPrevRun, countNextRun);
					}
					else if (countPrevRun > 0 && countNextRun > 0) {
						clearRun(horizontalMatchLeft, row, 0, countPrevRun, countNextRun);
					}
					if (countPrevCol >= 2) {
						clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
					}
					else if (countPrevCol > 0 && countNextCol > 0) {
						clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
					}
					else if (countNextCol >= 2) {
						clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
					}
					else if (countPrevCol > 0 && countNextCol > 0) {
						clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
					}
					// Gives any elements launched by the clears above a fresh group number.
					nextGroup();
				}
			}
		}
	}
	
	//---飛行中の要素を移動させる
	private static void flyElements() {
		try
		{
			// Each effect tied to an element is placed 20 px below that element's y.
			for (byte index = 0; index < Effects.effects.size(); ++index) {
				final Effect effect;
				if ((effect = (Effect)Effects.effects.elementAt(index)).elementIndex >= 0) {
					effect.y = ((Element)GemBoard.cells.elementAt(effect.elementIndex)).y + 20;
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println("elementsFly --- ex = " + ex.toString());
		}
		
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element;
			// Handles the upward states. Flight decelerates by dropStep each frame until the speed
			// is no longer negative, and then the element turns into a falling state 6 element.
			if ((element = (Element)GemBoard.cells.elementAt(i)).state == 3 || element.state == 7) {
				updateCursorDrop();
				// lifted is set by swapCursorElements. It clears the element's grid type once, on
				// the first flight frame.
				if (element.lifted) {
					element.lifted = false;
					Game.cellTypes[element.column][element.row] = -1;
				}
				if (element.speed < 0) {
					element.speed += Game.dropStep;
					// The speed is updated first and then applied. For example, with speed -15 and
					// dropStep 3, y moves by -12, -9, -6, -3 and then 0.
					element.y += element.speed;
					final byte trail;
					if ((trail = element.trailIndex) != -1 && trail < Effects.trails.size()) {
						((Effect)Effects.trails.elementAt(trail)).y = element.y;
					}
				}
				else if (element.state == 7) {
					element.state = 6;
				}
				else {
					// A flying (state 3) element loses its trail when it turns to fall, and its
					// effect is set to state 1. A lifted element keeps both.
					Effects.removeTrail(element.trailIndex, element);
					element.state = 6;
					final byte effectIndex;
					if ((effectIndex = element.effectIndex) != -1 && effectIndex < Effects.effects.size()) {
						((Effect)Effects.effects.elementAt(effectIndex)).state = 1;
					}
				}
			}
		}
	}
	
	//---落下中の要素を加速し、上端を越えた要素を削除する
	private static synchronized void removeFallenElements(final int limitY) {
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element = (Element)GemBoard.cells.elementAt(i);
			// State 6 elements accelerate by dropStep per frame until speed reaches fallSpeed.
			if (element.state == 6 && element.speed < Game.fallSpeed) {
				element.speed += Game.dropStep;
			}
			if (element.state != 6 && element.state != 7 && element.y < limitY) {
				// If the held element is removed, the hold is released.
				if (i == GridCursor.heldSlot) {
					for (int j = 0; j < GemBoard.cells.size(); ++j) {
						GemBoard.cells.elementAt(i);
					}
					GridCursor.heldGroup = -1;
					GridCursor.heldSlot = -1;
					GridCursor.moveState = 0;
				}
				// Each removal adds 50 to combo.
				Game.combo += 50;
				BattleScene.updateScore();
				// Removing shifts every later element down one slot. The loops below bring
				// pendingCells and effect elementIndex back in step, and rebuildGrid redoes
				// cellSlots.
				GemBoard.cells.removeElementAt(i);
				System.out.println("7加分");
				Effects.removeEffect(element.effectIndex, element);
				Effects.removeTrail(element.trailIndex, element);
				final int removedIndex = i;
				// The held slot is renumbered in the same way as the pending and effect indices
				// below.
				if (GridCursor.heldSlot > removedIndex) {
					--GridCursor.heldSlot;
				}
				for (int j = 0; j < GemBoard.pendingCells.size(); ++j) {
					int pending;
					// pendingCells stores slots as decimal strings. Entries above the removed slot
					// drop by one, e.g. "7" becomes "6" when slot 4 is removed, and the removed
					// slot's own entry goes.
					if ((pending = CharIndex.parse((String)GemBoard.pendingCells.elementAt(j))) > removedIndex) {
						pending--;
						GemBoard.pendingCells.setElementAt(new StringBuffer().append("").append(pending).toString(), j);
					}
					else if (pending == removedIndex) {
						GemBoard.pendingCells.removeElementAt(j--);
					}
				}
				// Effects for later slots shift down by one to match the vector.
				for (int j = 0; j < Effects.effects.size(); ++j) {
					final Effect effect;
					if ((effect = (Effect)Effects.effects.elementAt(j)).elementIndex > removedIndex) {
						--effect.elementIndex;
					}
				}
				// With a target count, each removal counts toward it; the removal that reaches the
				// target wins the round (roundResult 1).
				if (Game.opponentLife != -1) {
					if (Game.pushedOut < Game.opponentLife) {
						++Game.pushedOut;
					}
					if (Game.pushedOut >= Game.opponentLife) {
						GameCanvas.inGameLoop = true;
						Game.roundResult = 1;
					}
				}
				final int barWidth = BattleScene.cellWidth;
				if (Game.opponentLife != -1) {
					// The bar shows the remaining fraction: opponentLife 20, pushedOut 5 and cellWidth 100
					// give 75 px.
					BattleScene.drawWidth = ((Game.opponentLife - Game.pushedOut) * 100 / Game.opponentLife) * barWidth / 100;
				}
				// cellSlots is rebuilt after the vector shrinks, because its entries are now off
				// by one past the removed slot.
				rebuildGrid();
				// After the rebuild, a hold on an element that has since landed is released.
				if (GridCursor.heldSlot != -1 && ((Element)GemBoard.cells.elementAt(GridCursor.heldSlot)).state == 0) {
					GridCursor.heldGroup = -1;
					GridCursor.heldSlot = -1;
					GridCursor.moveState = 0;
				}
				// The next element now has this slot, so it is visited next.
				--i;
			}
		}
	}
	
	/**
	 * Called after an effect is removed. Every element whose effectIndex is at or above the
	 * removed position drops by one, so removing 3 turns 3, 4, 5 into 2, 3, 4.
	 */
	public static void decrementEffectIndex(final int index) {
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element;
			if (index <= (element = (Element)GemBoard.cells.elementAt(i)).effectIndex) {
				--element.effectIndex;
			}
		}
	}
	
	/**
	 * Same renumbering as decrementEffectIndex, applied to trailIndex after a trail is removed.
	 */
	public static void decrementTrailIndex(final int index) {
		for (int i = 0; i < GemBoard.cells.size(); ++i) {
			final Element element;
			if (index <= (element = (Element)GemBoard.cells.elementAt(i)).trailIndex) {
				--element.trailIndex;
			}
		}
	}
	
	//---寿命が尽きたエフェクトを削除する
	private static void updateEffects() {
		for (byte index = 0; index < Effects.effects.size(); ++index) {
			final Effect effect;
			if ((effect = (Effect)Effects.effects.elementAt(index)).lifetime > 0) {
				--effect.lifetime;
			}
			else if (effect.lifetime >= 0) {
				if (index >= 0 && index < Effects.effects.size()) {
					Effects.effects.removeElementAt(index);
					decrementEffectIndex(index);
				}
			}
		}
	}
	
	//---カーソル位置の上下の要素を入れ替える（下だけなら持ち上げる）
	private static void swapCursorElements() {
		// The grid is rebuilt first so cellSlots matches the current vector slots before indexing.
		rebuildGrid();
		byte indexAt;
		int indexAt2;
		// Case 1 covers an occupied cursor cell, which is swapped with the cell below. Case 2
		// covers an empty cursor cell over an occupied cell, where that element is lifted.
		if ((indexAt = Game.cellSlots[GridCursor.column][GridCursor.row]) >= 0) {
			final Element element = (Element)GemBoard.cells.elementAt(indexAt);
			final Element element2 = (Element)GemBoard.cells.elementAt(indexAt2 = Game.cellSlots[GridCursor.column][GridCursor.row + 1]);
			// Type 7 marks an element in its clearing animation. If neither element is type 7,
			// only the types trade places. Otherwise the animation state moves too, and the
			// pendingCells entry is pointed at the slot that now holds the type 7.
			if (element.type != 7 && element2.type != 7) {
				final byte type = element.type;
				element.type = element2.type;
				element2.type = type;
			}
			else {
				final byte type2 = element.type;
				element.type = element2.type;
				element2.type = type2;
				final byte lifePhase = element.lifePhase;
				element.lifePhase = element2.lifePhase;
				element2.lifePhase = lifePhase;
				final boolean marked = element.marked;
				element.marked = element2.marked;
				element2.marked = marked;
				final byte lifeTimer = element.lifeTimer;
				element.lifeTimer = element2.lifeTimer;
				element2.lifeTimer = lifeTimer;
				if (element.type == 7) {
					for (int i = 0; i < GemBoard.pendingCells.size(); ++i) {
						final int pending;
						if ((pending = CharIndex.parse((String)GemBoard.pendingCells.elementAt(i))) == indexAt2) {
							final String s = new StringBuffer().append("").append(indexAt).toString();
							GemBoard.pendingCells.setElementAt(s, i);
						}
					}
				}
				else if (element2.type == 7) {
					for (int j = 0; j < GemBoard.pendingCells.size(); ++j) {
						final int pending2;
						if ((pending2 = CharIndex.parse((String)GemBoard.pendingCells.elementAt(j))) == indexAt) {
							final String s2 = new StringBuffer().append("").append(indexAt2).toString();
							GemBoard.pendingCells.setElementAt(s2, j);
						}
					}
				}
			}
			// The swapped types are written into cellTypes before scoring, because the counters
			// read cellTypes.
			Game.cellTypes[GridCursor.column][GridCursor.row] = element.type;
			Game.cellTypes[GridCursor.column][GridCursor.row + 1] = element2.type;
			// Both cells are scored, so a match formed by either half of the swap is found.
			scoreCellMatches(GridCursor.column, GridCursor.row);
			scoreCellMatches(GridCursor.column, GridCursor.row + 1);
		}
		else if ((indexAt = Game.cellSlots[GridCursor.column][GridCursor.row + 1]) >= 0 && !isBlockedAbove((Element)GemBoard.cells.elementAt(Game.cellSlots[GridCursor.column][GridCursor.row + 1]))) {
			((Element)GemBoard.cells.elementAt(Game.cellSlots[GridCursor.column][GridCursor.row + 1])).lifted = true;
			byte lowerIndex;
			if ((lowerIndex = Game.cellSlots[GridCursor.column][GridCursor.row + 1]) >= 0) {
				final Element element3 = (Element)GemBoard.cells.elementAt(lowerIndex);
				// The lifted element flies up in state 7 with a new group. The element above it in
				// the column becomes its link and is joined at once if it is close enough.
				element3.state = 7;
				element3.speed = Game.dropSpeed;
				nextGroup();
				element3.group = GemBoard.lastGroup;
				try
				{
					attachToNeighbor(element3);
				}
				catch(Exception ex)
				{
					System.out.println("------move----- " + ex.toString());
				}
				Game.cellTypes[element3.column][element3.row] = -1;
			}
		}
	}
	
	//---掴んでいる要素と下の要素を入れ替える
	private static void swapCursorTarget() {
		// indexAt2 holds the held slot. The partner is the element exactly 20 px below, found by
		// indexAt. The swap follows the same type-7 rules as swapCursorElements, and scoring uses
		// the pixel-space version.
		int indexAt2;
		final byte heldIndex = (byte)(indexAt2 = GridCursor.heldSlot);
		final Element element = (Element)GemBoard.cells.elementAt(heldIndex);
		final int indexAt = indexAt(element.x, element.y + 20);
		if (heldIndex >= 0 && indexAt >= 0) {
			final Element element2 = (Element)GemBoard.cells.elementAt(indexAt);
			if (element.type != 7 && element2.type != 7) {
				final byte type = element.type;
				element.type = element2.type;
				element2.type = type;
			}
			else {
				final byte type2 = element.type;
				element.type = element2.type;
				element2.type = type2;
				final byte lifePhase = element.lifePhase;
				element.lifePhase = element2.lifePhase;
				element2.lifePhase = lifePhase;
				final boolean marked = element.marked;
				element.marked = element2.marked;
				element2.marked = marked;
				final byte lifeTimer = element.lifeTimer;
				element.lifeTimer = element2.lifeTimer;
				element2.lifeTimer = lifeTimer;
				if (element.type == 7) {
					for (int i = 0; i < GemBoard.pendingCells.size(); ++i) {
						final int pending;
						if ((pending = CharIndex.parse((String)GemBoard.pendingCells.elementAt(i))) == indexAt) {
							final String s = new StringBuffer().append("").append(indexAt2).toString();
							GemBoard.pendingCells.setElementAt(s, i);
						}
					}
				}
				else if (element2.type == 7) {
					for (int j = 0; j < GemBoard.pendingCells.size(); ++j) {
						final int pending2;
						if ((pending2 = CharIndex.parse((String)GemBoard.pendingCells.elementAt(j))) == indexAt2) {
							final String s2 = new StringBuffer().append("").append(indexAt).toString();
							GemBoard.pendingCells.setElementAt(s2, j);
						}
					}
				}
			}
			// Both positions are rescored with colorAt, which sees elements still in flight.
			scoreCellMatchesScaled(element.x, element.y);
			scoreCellMatchesScaled(element.x, element.y + 20);
		}
	}
	
	//---消去中の要素のアニメーションと再生成
	private static void updateLiveElements() {
		// Each pendingCells entry moves through phases. In phase 2 the element becomes type 7 in
		// phase 1. Phase 1 waits until the element is back at targetY, then counts lifeTimer from
		// 0 to 20. On the frame after that it leaves pendingCells in phase 0 and gets a new random
		// type.
		for (int i = 0; i < GemBoard.pendingCells.size(); ++i) {
			final Element element = (Element)GemBoard.cells.elementAt(CharIndex.parse((String)GemBoard.pendingCells.elementAt(i)));
			try
			{
				if (element.lifePhase == 2 && element.marked) {
					element.marked = false;
					element.lifeTimer = 0;
					element.type = 7;
					element.lifePhase = 1;
				}
			}
			catch(Exception ex)
			{
				System.out.println("Exception--- elementDeath");
			}
			try
			{
				// The timer runs only while y is at or below targetY, so an element still in
				// flight holds its animation.
				if (element.lifePhase == 1 && element.y >= element.targetY) {
					if (element.lifeTimer < 20) {
						++element.lifeTimer;
					}
					else if (element.lifeTimer >= 20) {
						element.lifeTimer = 0;
						element.lifePhase = 0;
						GemBoard.pendingCells.removeElementAt(i);
						// The re-typed element goes back into cellTypes and is scored like a fresh
						// landing, so it can start a new clear and chain.
						if (element.type > 6) {
							element.type = GemBoard.pickType();
							Game.cellTypes[element.column][element.row] = element.type;
							final byte column = element.column;
							final byte row = element.row;
							final byte horizontalMatchLeft = column;
							final int countPrevRun = countPrevRun(horizontalMatchLeft, row);
							GameLoop.horizontalMatchLeft = 0;
							final int countNextRun = countNextRun(horizontalMatchLeft, row);
							GameLoop.horizontalMatchRight = 0;
							final int countPrevCol = countPrevCol(horizontalMatchLeft, row);
							GameLoop.verticalMatchUp = 0;
							final int countNextCol = countNextCol(horizontalMatchLeft, row);
							GameLoop.verticalMatchDown = 0;
							final int horizontalCount = countPrevRun + countNextRun;
							final int verticalCount = countPrevCol + countNextCol;
							if (horizontalCount == 2) {
								Game.combo += 300;
								BattleScene.updateScore();
							}
							if (horizontalCount == 3) {
								Game.combo += 400;
								BattleScene.updateScore();
							}
							if (horizontalCount == 4) {
								Game.combo += 500;
								BattleScene.updateScore();
							}
							if (verticalCount == 2) {
								Game.combo += 300;
								BattleScene.updateScore();
							}
							if (verticalCount == 3) {
								Game.combo += 400;
								BattleScene.updateScore();
							}
							if (verticalCount == 4) {
								Game.combo += 500;
								BattleScene.updateScore();
							}
							if (countPrevRun >= 2) {
								clearRun(horizontalMatchLeft, row, 0, countPrevRun, countNextRun);
							}
							else if (countNextRun >= 2) {
								clearRun(horizontalMatchLeft, row, 0, countPrevRun, countNextRun);
							}
							else if (countPrevRun > 0 && countNextRun > 0) {
								clearRun(horizontalMatchLeft, row, 0, countPrevRun, countNextRun);
							}
							if (countPrevCol >= 2) {
								clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
							}
							else if (countPrevCol > 0 && countNextCol > 0) {
								clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
							}
							else if (countNextCol >= 2) {
								clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
							}
							else if (countPrevCol > 0 && countNextCol > 0) {
								clearRun(horizontalMatchLeft, row, 1, countPrevCol, countNextCol);
							}
							nextGroup();
						}
					}
				}
			}
			catch(Exception ex2)
			{
				System.out.println("Exception--- elementBrith");
			}
		}
	}
	
		
}
