package game;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas
	implements Runnable, PlayerListener {

	public long startTime;
	public long lastFrameTime;
	public long elapsedTime;
	public Graphics screenGraphics;
	public int lastMenuState;

	public Player[] sounds;
	public static StringBuffer[] sharedImageNames;

	public static int frameCount;
	public static int keyRight;
	public static int frameIndex;

	public int keyState;

	public int[] cellGrid;

	public int[] clipRegions;

	public int keysPressed;

	public int[] activeFrames;

	public Random backgroundRandom;
	public Random gameRandom;

	public int[] spriteIds;
	public int[] emptyGrid;

	public int cameraCounter;
	public int bufferWidth;
	public int mapWidth;
	public int lastInput;
	public int maxX;
	public int menuSelect;
	public int mapSize;
	public int bonus;
	public int moveCount;
	public int comboCount;
	public int cursorX;
	public int cursorY;
	public int menuLimit;
	public int comboCount2;
	public int alphaValue;

	public int[] cursorMemory;
	public int[] lastScores;

	public int animFrame;

	public int[] activeState;
	public int[] initialStats;

	public char[] titleLetters = {  'K','I','L','A','G','U' };
	public byte[] levelData;

	public int branch;

	public int[] actionArgs;

	public int actionDelay;
	public int redrawFlag;
	public int animStep;

	public byte flags2;

	public int collectedMask;

	public int[] boardCells;

	public byte[] objectData;

	public int[] levelStartStats;

	// [3] health, [4] max health, [5] energy, [6] max energy
	public int[] cellScores;

	// bit 0 alternate attack, bit 1 special attack, bits 2-3 timer resync, bit 4 round over
	public int flags;

	public int selectedCell;
	public int attackFlag;
	public int moveFlag;
	public int hitFlag2;
	public int moveFlag2;

	public long score;
	public long effectStart;
	public long effectDuration;
	public int damage;
	public int comboMeter;
	public int dropCountdown;
	public int highlightIndex;
	public int lockTimers[] = {-1,-1,-1,-1,-1,-1};
	public int blinkCounter;

	public long startNanos;

	public int cellTotal;
	public int activeCount;
	public int playState;

	public int animTable[][];

	public int gridLinks[][];

	public int columnX[] = { 44, 88, 132 };
	public int rowY[] = { 48, 99, 150 };

	public int seed;
	public int backgroundIndex;

	public long lastFrameTime2;
	public int frameCounter;
	public int bonusCount2;
	public int penalty;
	public int comboCount3;
	public int bestCombo;
	public int attempts;
	public int hitCount2;
	public int misses;
	public int halvingFlag;
	public int kills;
	public int hasWeapon;
	public int moveY;
	public int bonusA;
	public int bestScore;
	public int bonusC;
	public int bonusD;

	public int levelTemplates[][];

	public byte[] musicTrack;

	public int animTable2[][];

	public int activeMenu[];

	public int index;
	public int blockInput;
	public int gameState;
	public int highScoreTemp;

	// integrity tokens compared against GameGuard.keys
	public static int guardKey0 = 23591;
	public static int guardKey1 = 25562;
	public static int guardKey4 = 48712;
	public static int guardKey5 = 39696;
	public static int guardKey6 = 21514;
	public static int guardKey7 = 12097;

	private int updateGame() {
		if (guardKey1 != GameGuard.keys[1]) return 0;
		if ((flags2 & 4) == 0) {
			flags2 |= 4;
			saveState2();
			comboCount2 = 196610;
			cursorY = 17;
			cursorX = 17;
		}
		if (redrawFlag == 1) {
			showMessage(null, getChar(7));
			redrawFlag = 0;
		}
		highlightIndex = 0;
		frameCounter++;
		startTime = 66L;
		activeFrames = emptyGrid;
		if (playState != cellTotal && cellScores[3] != 0) {
			selectedCell = -1;
			moveFlag2 = 0;
			long previousTime = lastFrameTime2;
			lastFrameTime2 = System.currentTimeMillis();
			if (attackFlag != 0) {
				if (lastFrameTime2 - effectStart >= effectDuration) {
					attackFlag = 0;
				} else {
					attackFlag++;
				}
				flags |= 4;
			}
			if ((flags & 0xc) != 0) {
				for (int i = 0; i < cellTotal; i++) {
					if ((flags & 4) != 0) {
						animTable[i][7] += lastFrameTime2 - previousTime;
					} else {
						animTable[i][7] = (int) lastFrameTime2;
					}
				}
				flags &= ~0xc;
			}
			if (moveFlag != 0) {
				if (lastFrameTime2 - effectStart >= effectDuration) {
					moveFlag = 0;
				} else {
					moveFlag++;
				}
				for (int i = 0; i < cellTotal; i++) {
					animTable[i][7] += lastFrameTime2 - previousTime;
				}
			}
			if (hitFlag2 != 0) {
				if (lastFrameTime2 - effectStart >= effectDuration) {
					hitFlag2 = 0;
				} else {
					hitFlag2++;
				}
				for (int i = 0; i < cellTotal; i++) {
					animTable[i][7] += lastFrameTime2 - previousTime;
				}
			}
			if (blinkCounter != -1) {
				blinkCounter++;
				if (blinkCounter >= 4) {
					blinkCounter = -1;
				}
			}
			if ((flags & 2) != 0) {
				// special attack: hits every unit on alternate frames
				if ((frameCounter & 1) != 0) {
					int state = 7;
					dropCountdown--;
					if (dropCountdown == 0) {
						state = 5;
					}
					for (int i = 0; i < activeCount; i++) {
						int[] unit = animTable[i];
						if (unit[1] != 10 && unit[1] != 12 && unit[0] != 13) {
							unit[1] = state;
							unit[11] += cellScores[7] * unit[3] >> 8 >> 1;
							unit[10] = unit[11];
							unit[7] = (int) lastFrameTime2;
							unit[8] = 1;
						}
					}
					selectedCell = Math.abs(gameRandom.nextInt() % 6);
					moveFlag2 = 1;
				}
				if (dropCountdown == 0) {
					bonusCount2++;
					cellScores[5] += cellScores[6] * 25 >> 8;
					if (cellScores[5] > cellScores[6]) {
						cellScores[5] = cellScores[6];
					}
					flags &= ~2;
				}
			} else if (attackFlag == 0 && hitFlag2 == 0 && moveFlag == 0) {
				damage = 0;
				for (int i = 0; i < 6; i++) {
					if (lockTimers[i] != -1) {
						lockTimers[i]++;
						if (lockTimers[i] >= 4) {
							lockTimers[i] = -1;
							if (gridLinks[i] == null) {
								comboCount3 = 0;
								highlightIndex--;
							}
						}
					}
				}
				updateUnits();
				if ((flags & 1) != 0 && 10 > cellScores[5]) {
					flags ^= 1;
				}
				if (attackFlag == 0 && hitFlag2 == 0) {
					if (keysPressed == 28672) {
						flags ^= 1;
					} else if (keysPressed >= 4096 && keysPressed <= 24576) {
						attempts++;
						int cell = keysPressed - 4096 >> 12;
						int[] unit = gridLinks[cell];
						if ((flags & 1) != 0) {
							if (lockTimers[cell] == -1) {
								cellScores[5] -= 10;
								lockTimers[cell]++;
							}
						} else if (unit != null) {
							if (unit[1] != 1 && unit[1] != 13) {
								comboCount3 = 0;
								cell = -1;
							} else if (unit[0] == 16) {
								unit[1] = 10;
								gridLinks[unit[9]] = null;
								moveFlag = 1;
								cellScores[3] += cellScores[4] >> 1;
								if (cellScores[3] > cellScores[4]) {
									cellScores[3] = cellScores[4];
								}
								effectStart = lastFrameTime2;
								effectDuration = 300L;
							} else {
								if (unit[0] == 13) {
									highlightIndex = -8;
								}
								moveFlag2 = 1;
								unit[8] = 0;
								unit[1] = 5 + (flags & 1);
								unit[10] = cellScores[7 + (flags & 1)];
								highlightIndex++;
								hitCount2++;
								comboCount3++;
							}
						} else {
							highlightIndex--;
						}
						selectedCell = cell;
					} else if (keysPressed == 36864 && comboMeter >= 4) {
						flags |= 2;
						dropCountdown = 12;
						if (comboMeter != 8) {
							dropCountdown >>= 1;
						}
						comboMeter = 0;
						attempts++;
						hitCount2++;
						comboCount3++;
					}
					if (comboCount3 > bestCombo) {
						bestCombo = comboCount3;
					}
					// energy regenerates one point every two seconds
					if (lastFrameTime2 - startNanos > 2000L) {
						cellScores[5]++;
						if (cellScores[5] > cellScores[6]) {
							cellScores[5] = cellScores[6];
						}
						startNanos = System.currentTimeMillis();
					}
				} else {
					comboCount3 = 0;
					damage -= damage * cellScores[9] >> 8;
					if (damage < 0) {
						damage = 0;
					}
					cellScores[3] -= damage;
					if (cellScores[3] < 0) {
						cellScores[3] = 0;
					}
					effectStart = lastFrameTime2;
					effectDuration = 300L;
				}
				if ((flags & 2) == 0) {
					comboMeter += highlightIndex;
					if (comboMeter < 0) {
						comboMeter = 0;
					}
					if (comboMeter > 8) {
						comboMeter = 8;
					}
				}
			}
			if (keysPressed == 128) {
				flags |= 4;
			}
			return 4;
		}
		flags |= 0x10;
		if (hasWeapon != 0) {
			return 5;
		}
		if (cellScores[3] == 0) {
			gameState = 8;
			comboCount2 = 10;
			cursorY = 13;
			cursorX = 13;
			menuLimit = 19;
			alphaValue = 0;
			branch = 1;
			prepareGameOver();
		} else if (cellScores[0] != 9) {
			gameState = 6;
			cursorY = 23;
			cursorX = 23;
		}
		return 1;
	}

	private void drawBoard() {
        if (guardKey6 != GameGuard.keys[6]) return;
		setClip(0,0,176,192);
		screenGraphics.setClip(0,0,176,192);
		int color = 0x3f3f3f;
		if (attackFlag == 1 || hitFlag2 == 1) {
			color = 0xff0000;
		}
		else if (moveFlag2 != 0) {
			color = 0xffffff;
		}
		if (color != 0x3f3f3f) {
		    screenGraphics.setColor(color);
            screenGraphics.fillRect(0,0,176,192);
	    }
		else {
	        backgroundRandom.setSeed(seed);
			for (int y = 0;y < 192; y+= 32) {
			    for (int x = 0;x < 176; x+= 32) {
			        drawSprite(x, y, backgroundIndex+2, screenGraphics);
			    }
		    }

		    for (int a = 0;a < 10;a++) {
	            drawSprite(Math.abs(backgroundRandom.nextInt() % 176),Math.abs(backgroundRandom.nextInt() % 192), backgroundIndex + 3, screenGraphics);
		        drawSprite(Math.abs(backgroundRandom.nextInt() % 176),Math.abs(backgroundRandom.nextInt() % 192), backgroundIndex + 4, screenGraphics);
            }

	   	    drawSprite(0,0, backgroundIndex+0, screenGraphics);
            drawSprite(176,0, backgroundIndex+1, screenGraphics);
		}

        for (int r = 0;r < 6;r++) {
            drawSprite(columnX[r % 3], rowY[r / 3], 0x1d0202, screenGraphics);
        }

        for (int r = 0;r < 6;r++) {
            if (gridLinks[r] != null) {
                paintUnit(gridLinks[r]);
            }
        }

        {
            int c = columnX[1];
            int d = rowY[2];
            drawSprite(c, d, activeMenu[5] + (frameCounter >> 2) % 4, screenGraphics);

            if (attackFlag != 0 || hitFlag2 != 0) {
        	    drawNumber(c,d,-damage,1);
            }
            if (moveFlag != 0) {
                drawNumber(c, d, cellScores[4] >> 1, 2);
            }
        }

        if ((flags & 0x10) == 0) {

            if (selectedCell != -1 && flags != 1) {
                drawSprite(columnX[selectedCell % 3] - (gameRandom.nextInt() % 14), rowY[selectedCell / 3] - Math.abs(gameRandom.nextInt() % 29), 0x1d0200, screenGraphics);
            }

            for (int s = 0;s < 6;s++) {
                if (lockTimers[s] != -1) {
                    drawSprite(columnX[s % 3], rowY[s / 3], 0x1d0211 + lockTimers[s], screenGraphics);
                }
            }

            if (blinkCounter != -1) {
                drawSprite(columnX[1], rowY[2], 0x1d0211 + blinkCounter, screenGraphics);
            }

        }

        {
            int c = 176;
            int d = 192;

            drawSprite(c,d,0x1d0206, screenGraphics);
            for (int b = 0;b < comboMeter;b++) {
                drawSprite(c,d,0x1d0207+b, screenGraphics);
            }

            if (comboMeter >= 4 && (frameCounter & 1) == 1) {
                int b = 0x1d020F;
                if (comboMeter == 8) b = b+1;
                drawSprite(c,d,b, screenGraphics);
            }
        }

        {
        	drawStatusBar(0, cellScores, 0);
        }

		drawSprite(0,192,0x1d0203, screenGraphics);
		drawSprite(0,192,0x1d0204 + (flags & 1), screenGraphics);
	}

    private void updateScore() {
        if (guardKey0 != GameGuard.keys[0]) return;
        if ((flags & 16) != 0) {

            if (cellScores[3] != 0) {

                int reduction = 0;

                score += cellScores[3];
                score += bestCombo * 20;
                score += 10 * (hitCount2 * 100) / attempts;
                score += kills * 100;
                score -= misses * 5;
                penalty -= levelStartStats[5];

                if (bonusCount2 != 0) {
                    reduction += 10;
                }
                if (penalty != 0) {
                    reduction += 5;
                }
                score *= 100 - reduction;
                score /= 100L;

                if (halvingFlag != 0) {
                    score >>= 1;
                }
                if (score < 0L) {
                    score = 0L;
                }

            } else {
                score = 0L;
            }
            initialStats[3] = cellScores[3];
            initialStats[5] = cellScores[5];
            initialStats[17] = comboMeter;
        }
    }

	private void resetRun() {
        if (guardKey6 != GameGuard.keys[6]) return;
		hasWeapon = 0;
		moveY = 0;
		bonusA = 0;
		score = 0L;
		rebuildCells();
	}

	private void restoreStats() {
        if (guardKey4 != GameGuard.keys[4]) return;
		activeState = initialStats;
		redrawFlag = 1;
		animStep = 0;
		index = 0;
		animFrame = 0;
	}

	private int updateIntro() {
        if (guardKey6 != GameGuard.keys[6]) return 0;
		int retVal = 4 + 1;
		activeFrames = spriteIds;
		gameState = 3;

		if (redrawFlag == 1) {
            showMessage(getChar(2), getChar(7));
			redrawFlag = 0;
		}

		if (hasWeapon == 0) {

		    if (moveY == 0) {

				blockInput = 1;
			    getCharSlot(4);

				backgroundIndex = 26;

				index = 0;
				moveY++;

			}
			else if (moveY == 1) {

			    blockInput = 1;
			    if (levelData[0] == -1) {
			    	resetState();
		    	}
			    else {
				    loadState();
			    }

			    initialStats[3] = cellScores[3] = initialStats[4];

				moveY++;
			}
			else if (moveY == 2) {
			    blockInput = 1;

				if (index == musicTrack.length) {
                    index = 0;
					moveY++;
				} else getSlotFor(musicTrack[index++]);
            }
			else if (moveY == 3) {
           	    moveY = 0;
           	    bonusC = 0;

       	    	hasWeapon = 1;
        	}
		}
		else if (hasWeapon == 1) {
		    if ((keysPressed & 0x2010) != 0) {
        		bonusC = bonusD;
        		if (bonusC == 0) {
        		    hasWeapon = 2;
    		    }
        	}
		}
		else if (hasWeapon == 2) {
		    hasWeapon = fillLevelRow(actionArgs);
		}
		else if (hasWeapon == 3) {
		    if ((keysPressed & 0x2010) != 0) {

		        activeMenu = animTable2[1];
		        hasWeapon = 4;
            }
		}
		else if (hasWeapon == 4) {
       	    blockInput = 1;
           	if (actionArgs[index] != -1) {
            	int a;
            	a = boardCells[actionArgs[index]];
            	a >>= 16;
            	getSlotFor(a);
       		}
       		index++;
       		if (index == 6) {
        		index = 0;
        		hasWeapon = 5;
        		flags = 16;
         		retVal = 4;
			}
		}
		else if (hasWeapon == 5) {
           	blockInput = 1;
           	selectedCell = 0;
           	while (selectedCell < 13) {
           	    selectedCell++;
           	}
           	bonusA += score;
           	hasWeapon = 6;
    	}
    	else if (hasWeapon == 6) {

		    if (index == 0) {
    			if (cellScores[3] != 0) {
        			gameState = 6;
        		}
        		else {
        			gameState = 8;
				}
            	if (animFrame > 2 && highScoreTemp != 400) {
            		gameState = 3;
                	index++;
            	}
        	}
    		if ((keysPressed & 0x2010) != 0) {
                if (bestScore < bonusA) {
					bestScore = bonusA;
					saveState2();
				}

            	index = 0;
   	    		if (cellScores[3] != 0) {
    	        	moveY += 1;
					hasWeapon = 2;
        		}
        		else {
    	        	hasWeapon = 9;
            	}
			}
    	}
        else if (hasWeapon == 7) {
            if ((keysPressed & 0x2010) != 0) {
       			hasWeapon = 10;
            }
        }
        else if (hasWeapon == 8) {
            if ((keysPressed & 0x2010) != 0) {
       			int a;
       			a = moveY / levelTemplates.length;
           		if (a == 9) {
		       		hasWeapon = 10;
           		}
        	    else {
            		hasWeapon = 7;
            	}
            }
        }
    	else if (hasWeapon == 9) {
    		if ((keysPressed & 0x2010) != 0) {
       			hasWeapon = 10;
            }
    	}
		else if (hasWeapon == 10) {
			cursorY = 19;
			cursorX =19;

           	moveY = 0;
		}
        return retVal;
    }

	private int updateFadeOut() {
        if (guardKey1 != GameGuard.keys[1]) return 0;
   		if (index == 0) {
   			unloadChar(4);
   	 	}
   		else if (index == 1) {
       	}
   		else if (index == 2) {
			setMenuActive(false);
       	}
       	else if (index == 3) {
            hasWeapon=0;
            index = 0;
            return 0;
       	}

       	index++;
		return -1;
   	}

	private void drawResult() {
        if (guardKey7 != GameGuard.keys[7]) return;

        setClip(0,0,176,192);
        screenGraphics.setClip(0,0,176,192);

        {
            int b = 0x736900;
            screenGraphics.setColor(b);
            screenGraphics.fillRect(0,0,176,192);
        }

        int a = drawPanel(10, 4, 156, 16);

        int d = 192 - a;
        d = d >> 1;
        drawBackdrop(screenGraphics, 0, 0, 0);
        drawBox(16, 0, -1, 0, 168, (d << 1),0);

        char c[] = null;
        int flag = 0;
        if (hasWeapon == 1 || hasWeapon >= 6) {
            c = getChar(28);
        } else {
			sharedImageNames[0] = new StringBuffer().append(moveY + 1);
            c = getChar(262145);
        }
        drawWrappedText(c, 176 >> 1, 10, 17, 1);

        if (hasWeapon == 1) {
            flag = 4;
            drawBox(16, 0, -1, 0, 168, d,bonusC);
            c = getChar(262144);
        }
        else if (hasWeapon == 3) {
			sharedImageNames[0] = new StringBuffer().append(bonusA);
			sharedImageNames[1] = new StringBuffer().append(bestScore);
            c = getChar(262150);
        }
        else if (hasWeapon == 7) {
            c = getChar(262148);
        }
        else if (hasWeapon == 8) {
            c = getChar(262146);
        }
        else if (hasWeapon == 9) {
            c = getChar(262147);
        }
        else if (hasWeapon == 6) {
			sharedImageNames[0] = new StringBuffer().append(score);
			sharedImageNames[1] = new StringBuffer().append(bonusA);
            c = getChar(262149);
        }

        if (c != null) {
            flag |= 2;
        	drawWrappedText(c, 176 >> 1, a + d, 17, flag);
        	bonusD = nextMenuInput();
       	}
    }

	private int fillLevelRow(int[] t) {
        if (guardKey7 != GameGuard.keys[7]) return 0;

		int offset;

		offset = moveY / levelTemplates.length;
		int temp2 = 1 << offset;
        temp2 |= (1 << (offset + 1));

    	if (offset == 9) {
    	    return 8;
    	}

        if ((collectedMask & temp2) != temp2) {
          	return 8;
		}

    	int row = moveY % levelTemplates.length;

        if (offset == 8 && row == levelTemplates.length - 1) {
            return 8;
        }

        for (temp2 = 0;temp2 < 6;temp2++) {
        	t[temp2] = levelTemplates[row][temp2];
        	if (t[temp2] == -2) {
        	    t[temp2] = 13;
        	}
        	else if (t[temp2] != -1) {
        		t[temp2] += offset;
        	}
        }

        actionDelay = 16 + 10;
		return 3;
    }

	private void drawScene() {
        if (guardKey5 != GameGuard.keys[5]) return;
		redrawFlag = 1;
		computeScore();
    }

	private int updateTitle() {
        if (guardKey4 != GameGuard.keys[4]) return 0;
		int retval = 2;
		startTime = 1000 / 15;

		if (redrawFlag == 1) {
            showMessage(getChar(1), getChar(7));
			redrawFlag = 0;
		}

       	if ((keysPressed & (8192)) != 0) {
       		retval = 4;
       		if ((flags & 16) != 0) {
       		    retval = hasWeapon == 0 ? 1 : 5;
       		}
   		}
       	return retval;
   }

	private void drawStats() {

        if (guardKey5 != GameGuard.keys[5]) return;
		setClip(0,0,176,192);
		screenGraphics.setClip(0,0,176,192);

		int a, b;
       	int c, d;
       	int width;

		getSlotFor(32);

       	width = drawNumber(0,0,activeState[4],0);
       	c = drawNumber(0,0,activeState[6],0);
       	if (c > width) width = c;
       	d = drawNumber(0,0,activeState[2],0);
       	if (d > width) width = d;

       	d = 132 - width;

        width = drawNumber(0, 0, activeState[3],0);
        c = drawNumber(0, 0, activeState[5],0);
        if (c > width) {
         	width = c;
        }

        a = drawNumber(0, 0, activeState[1],0);
        if (a > width) {
           	width = a;
        }
       	b = (d - width) >> 1;

        screenGraphics.setColor(0x736900);
        screenGraphics.fillRect(0,0,176,192);
        drawBackdrop(screenGraphics, 0, 0, 0);
        drawBox(16, 0, -1, 0, 176,0,0);

        int[] resultData = activeState;

        drawPanel(44, 4, 120, 16);

        drawWrappedText(titleLetters, 96, 10, 17, 1);

        drawSprite(2,34, 0x220008, screenGraphics);

        drawSprite(b, 53, 0x200005, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 53, 0x1e000D, screenGraphics);
        a += 9;

		if (resultData[0] == 9) {
            drawBox(16, -1, 0, 0, 176,0,0);
			drawWrappedText(getChar(14), a, 53, 68, 0);
        }
        else {
        	drawNumber(a, 53, resultData[0] + 1,0);
        }

        drawSprite(b, 69, 0x200006, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 69, 0x1e000D, screenGraphics);
        a += 9;
        a = drawNumber(a, 69, resultData[1],0);
        drawSprite(a, 69, 0x1e000C, screenGraphics);
        a += 9;
        drawNumber(a, 69, resultData[2],0);

        drawSprite(b, 95, 0x200000, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 95, 0x1e000D, screenGraphics);
        a += 9;
        a = drawNumber(a,95,resultData[3],0);
        drawSprite(a, 95, 0x1e000C, screenGraphics);
        a += 9;
        drawNumber(a, 95, resultData[4], 0);

        drawSprite(b, 111, 0x200001, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 111, 0x1e000D, screenGraphics);
        a += 9;
        a = drawNumber(a, 111, resultData[5],0);
        drawSprite(a, 111, 0x1e000C, screenGraphics);
        a += 9;
        drawNumber(a, 111, resultData[6], 0);

        {
            drawSprite(b,127,0x200002, screenGraphics);
            a = b + 16 + 10;
            drawSprite(a, 127, 0x1e000D, screenGraphics);
            a += 9;
            drawNumber(a, 127, resultData[7], 0);
        }
        {
            drawSprite(b,143,0x200003, screenGraphics);
            a = b + 16 + 10;
            drawSprite(a, 143, 0x1e000D, screenGraphics);
            a += 9;
            drawNumber(a, 143, resultData[8], 0);
        }
        {
            drawSprite(b,159,0x200004, screenGraphics);
            a = b + 16 + 10;
            drawSprite(a, 159, 0x1e000D, screenGraphics);
            a += 9;
            drawNumber(a, 159, resultData[9], 0);
        }
   	}
}
