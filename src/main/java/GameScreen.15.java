import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{ 
	private static ByteReader reader;
	private static ByteReader palette2;
	private static int counter;
	private static byte[] iendTag="IEND".getBytes();
	private static int menuOffset;
	private static byte[] flagBytes;
	private static int frameCounter=0;	
	private static Graphics backGraphics;
	private static int fadeAlpha;
	private static boolean dirty4;
	private static boolean fireHeld;
	private static int[] itemIds = new int[11];
	private static int selectedItem;
	private static int cursorX;
	private static int fadeStep;
	private static int cursorY2;
	private static int pageIndex;
	private static int animFrame;
	private static int spareCount;
	private static boolean animating2;
	private static int frameIndex;
	private static boolean dialogWrap;
	private static boolean catalogInitialized;
	private static int[] cellPositions;
	private static int[] cellStates;
	private static int cursorPosX;
	private static int cursorPosY;
	private static boolean levelLoaded;
	private static boolean autoPlaying;
	private static int boardType;
	private static int commandStep;
	private static int livesLeft;
	private static int coinsHeld;
	private static int lastLinkB;
	private static int linkTarget;	
	private static int keys;
	private static int extraAction;
	private static int ammo;
	private static int[] cellData;
	private static int cellCount;	
	private static int[] cellIs;
	private static int[] cellFlags;
	private static int bonusIndex;
	private static int backItem;
	private static int fallbackTarget;
	private static int defaultTarget;
	private static boolean inputEnabled;
	//----- pairs
	private static int[] cellKs;
	private static int pairCount;
	private static int[] cellLs;
	private static int countD;
	private static int[] bonusTable;
	private static int bonusCount;
	private static int[] cellNs;
	private static int countF;
	private static int[] cellOs;
	private static int countG;
	private static int[] actionTable;	
	private static int actionCount2;
	
	private static int coolDown;
	private static int flashType;
	private static int dragItem;
	private static int activeUnit;
	private static int lastInput;
	private static int delayTimer;
	private static int idleTimer;
	private static int hintTimer;
	private static int moveOffset;
	private static int animStepX;
	private static int animStepY;
	private static int animToX;
	private static int animToY;
	private static int burstLevel;
	private static int burstCenterX;
	private static int burstCenterY;
	
	private static boolean flagE;
	private static int[] cellQs;					
	private static int animStep2;
	private static int leftIndex;
	private static int endCell;	
	private static int animDirection;
	private static int animX;
	private static int animY;
	
	//**************************************************************************
	private static boolean findMatchingPair(){
		int col1=-1;
		int col2=-1;
		// cellKs is read in steps of 4, and only the first two ints are used as a pair. Both cells
		// must report value 1, or the pair is reset to -1.
		for(int index=0;index<pairCount;index+=4) {
			col1=cellKs[index];
			col2=cellKs[index+1];
			if (getCellValue(findCell(col1),1)==1 && getCellValue(findCell(col2),1)==1)
				{
					break;
				} else {
					col1=-1;
					col2=-1;
			};			
		}
		if (col1!=-1 && col2!=-1) {
			// Only the counter increment depends on this test; the dialog and the animation setup
			// run for any found pair.
			if (flagBytes[8]< 1) flagBytes[8]++;			
				autoPlaying=startDialog(12);
				//start animation from the first cell to the second
				int to=col2;
				int from=col1;
				resetSelection2();
				animStep2=0;
				leftIndex=findCell(from);
				endCell=findCell(to);
				animDirection=-1;
				animX=-1;
				animY=-1;					
				return true;
		} else return false;
	}
	/**
	 * Sizes from 1 to 27 are widened to 28 and the position moves back by half the gap. For
	 * example, pos 100 and size 10 give 100 - (18>>1) = 91. Zero, negative and sizes of 28 or more
	 * stay unchanged.
	 */
	private static int centerOffsetX(int pos, int size) {
	      return size > 0 && size < 28 ? pos - (28 - size >> 1) : pos;
	}	  		  
	private static int minSizeX(int size) {
		return size > 0 && size < 28 ? 28 : size;
	}
	
	private static int centerOffsetY(int pos, int size) {
		return size > 0 && size < 28 ? pos - (28 - size >> 1) : pos;
	}

	private static int minSizeY(int size) {
		return size > 0 && size < 28 ? 28 : size;
	}	
	
	
	
	/**
	 * Returns false for -1 or a type mismatch. In type 2, checkTarget rejects a set +16 link and
	 * checkPower rejects +14 == 0. In type 3, checkPower passes on board 1 and otherwise needs the
	 * cell to be dragItem.
	 */
	private static boolean isMatchingCell(int cell, int typeId, boolean checkTarget, boolean checkPower) {
		boolean matches=false;		
		if (cell==-1) return false;		
		if (cellData[cell]!=typeId) return false;
			else matches=true;
		if (typeId==2) {
			if (checkTarget && cellData[cell+16]!=-1) matches=false;
			if (checkPower && cellData[cell+14]==0) matches=false;
		} else if (typeId==3) {
			if (checkPower) {
				if (boardType==1) {					
				} else if (dragItem!=cell) matches=false;
			}
		}
		return matches;
	}	
		
	private static void resetSelection() {
		moveOffset=0;
		hintTimer=0;
		animStep2=-1;
		clearGrid();
	}		
	
	/**
	 * The link slot depends on cell type: 0 and 3 use +14, 1 uses +13, 2 uses +16. Any other type,
	 * or a negative index, gives -1.
	 */
	private static int getNextLink(int index) {		
		int result=-1;
		if (index<0) return -1;
		switch (cellData[index]) {
			case 0:
				result=cellData[index+14];
				break;
			case 1:
				 result=cellData[index+13];
				break;
			case 2:				
				result=cellData[index+16];
				break;			
			case 3:
				result=cellData[index+14];
				break;
		}
		return result;
	}
	
	/**
	 * Cells have varying lengths, so the walk steps with getGlyphOffset. For types 2 and 3 the
	 * check recurses, so a cell that points at the target counts when something else links to that
	 * cell.
	 */
	private static boolean hasLinkTo(int targetIndex) {
		if (targetIndex==-1) return false;
		int offset=0;
		for(int i=0;i<cellCount;i++) {			
			boolean b1=false;			
			if (cellData[offset+8]!=-1 || cellData[offset+9]!=-1)
					b1=true;	
			switch (cellData[offset]) {
				case 0:
					if(b1)
						if (cellData[offset+14]==targetIndex) return true;  
					break;
				case 1:
					if(b1)
						if (cellData[offset+13]==targetIndex) return true;
					break;
				case 2:
					if(b1) {
						if (cellData[offset+16]==targetIndex) return true;
					}
					if (cellData[offset+16]==targetIndex && hasLinkTo(offset)) return true;
					break;
				case 3:
					if(b1) {
						if (cellData[offset+14]==targetIndex) return true;
					}
					if (cellData[offset+14]==targetIndex && hasLinkTo(offset)) return true;
					break;
			}			
			offset=getGlyphOffset(offset);
		}
		return false;
	}
	
	private static void tryStartMove() {
		//Try to start a move
		int countS=0;
		int index=0;
		// Three ints per candidate: x, y, and the colour gate from +11. The point is the cell
		// centre, plus the linked cell's position when there is a link.
		int [] unitPos = new int[3*(cellCount)];
		int total=cellCount;
		for(int unit=0;unit<total;unit++) {
			boolean conditionB4=false;
			int colorA=cellData[index+11];
			int x=cellData[index+1]+(cellData[index+3]>>1);
			int y=cellData[index+2]+(cellData[index+4]>>1);
			int nextLink;
			if ((nextLink = getNextLink(index)) == -1 && boardType==0) {
				//Target of link empty
				conditionB4=true;
			} else if (nextLink!=-1 && boardType==0 && isMatchingCell(nextLink,2,true,true)) {
				x += cellData[nextLink+1];
				y += cellData[nextLink+2];
				conditionB4=true;
			} else if (nextLink!=-1 && boardType==1 && cellData[index]<=1
					&& isMatchingCell(nextLink,2,false,true)
					&& cellData[nextLink+16]!=-1
					&& cellData[cellData[nextLink+16]]==3) {
				x += cellData[nextLink+1];
				y += cellData[nextLink+2];
				conditionB4=true;
			} else if (nextLink!=-1 && cellData[index]<=2 && boardType==1 && activeUnit==0
					&& isMatchingCell(nextLink,3,false,true)) {
				conditionB4=true;
			}
			// A type 2 cell with +14 == 1 is never offered, even if a branch above matched it.
			if(cellData[index] == 2 && cellData[index + 14] == 1)
						conditionB4 = false;
			if (cellData[index+7]>-1 && hasEntryWithFlag(cellData[index+7],0)) conditionB4=false;
			if (conditionB4
					&& (colorA==-1 || getCellValue(findCell(colorA),1)==1)
					&& (cellData[index+8]!=-1 || cellData[index+9]!=-1 || hasLinkTo(index))) {
				unitPos[countS*3]=x;
				unitPos[countS*3+1]=y;
				unitPos[countS*3+2] = colorA;
				countS++;
			}
				
			index=getGlyphOffset(index);
		}
		if (countS>0) {
			if (flagBytes[8]>=1) autoPlaying=startDialog(14);
			resetSelection();
			int startMove=1;
			if (!autoPlaying) {
				// Half the time a matching pair is tried first. A pair found sets startMove to 0,
				// so the random unit move is skipped.
				if (nextRandom()%100<50) startMove=!findMatchingPair()?1:0;
			}
			if (startMove!=0 && !autoPlaying) {
				int pick = nextRandom()%countS;
				int x=unitPos[pick*3];
				int y=unitPos[pick*3+1];
				moveOffset=1<<16;
				animStepX=0;
				animStepY=0;
				animToX=x;
				animToY=y;
				if (flagBytes[8]<1) flagBytes[8]++;
				if (unitPos[pick*3+2]!=-1) {
					autoPlaying=startDialog(11);
					selectItem(unitPos[pick*3+2]);
				}
			}
		} else {
			//No candidate move: try a matching pair instead
			findMatchingPair();
		}
	}
	
	private static void clearLinksTo(int destIndex) {
		//Clear all links to index
		int offset=0;
		for(int i=0;i<cellCount;i++) {
			if (cellData[offset+9]==destIndex) cellData[offset+9]=-1;
			offset=getGlyphOffset(offset);
		}
	}
	
	/**
	 * Applies a cell's result. Returns false when the chosen slot is not the cell's final one, and
	 * in that case the one-shot fields in +8, +9 and +10 stay in place.
	 */
	private static boolean updateCell(int cellIndex) {		
		boolean accepted=true;
		//Control destiny
		if ((bonusIndex=cellData[cellIndex+5])>=0) {
			if (cellData[cellIndex+7]==-1 && cellData[cellIndex+11]==-1 && cellData[cellIndex+6]!=-1) {
				//Conditional destiny: first slot with a zero flag, or the last slot
				for(int slot=bonusIndex;slot<=cellData[cellIndex+6];slot++) {
					if (cellFlags[slot*2+1]==0) {
						bonusIndex=slot;
						if (slot!=cellData[cellIndex+6]) {
							accepted=false;
							if (cellData[cellIndex+9]!=-1) cellData[cellIndex+9]=-1;
						}
						break;
					}
					if (slot==cellData[cellIndex+6]) {
						bonusIndex=slot;
						break;
					}
				}
			} else if (cellData[cellIndex+7]!=-2 && cellData[cellIndex+7]!=-1) {
				//Sleep
				if (hasEntryWithFlag(cellData[cellIndex+7],1)) {
					bonusIndex=cellData[cellIndex+6];
				} else {
					bonusIndex=cellData[cellIndex+5];
					accepted=false;
				}
			}

			// Slot +11 holds an expected input. A match gives slot +5 and sound 14. A wrong input
			// goes to fallbackTarget with sound 13 and sets flagE. No input at all gives slot +6,
			// rejected.
			if (cellData[cellIndex+11]!=-1) {
				if (lastInput==cellData[cellIndex+11]) {
					bonusIndex=cellData[cellIndex+5];								
					lastInput=-1;
					playSound(14,128,1);
				} else if (lastInput!=-1 && fallbackTarget!=-1) {
					lastInput=-1;
					bonusIndex=fallbackTarget;
					accepted=false;																
					playSound(13,128,1);
					flagE=true;
				} else if (lastInput!=-1) {
					lastInput=-1;
					bonusIndex=fallbackTarget;
					accepted=false;
					playSound(13,128,1);
					flagE=true;
				} else {
					bonusIndex=cellData[cellIndex+6];
					accepted=false;
				}											
			} else if (lastInput!=-1 && fallbackTarget!=-1) {
				bonusIndex=fallbackTarget;
				accepted=false;
				playSound(13,128,1);
				flagE=true;
			} else if (lastInput!=-1) {
				playSound(13,128,1);
				flagE=true;
			}
		}
		//Now check all conditions that must be done
		int soundIndex=-1;
		if (accepted) {
			// These slots are cleared to -1 after being copied, so each one fires only once per
			// cell.
			if (cellData[cellIndex+8]!=-1) {
				lastLinkB=cellData[cellIndex+8];
				cellData[cellIndex+8]=-1;
			}
			if (cellData[cellIndex+9]!=-1) {
				coinsHeld=cellData[cellIndex+9];
				cellData[cellIndex+9]=-1;
			}
			if(cellData[cellIndex + 10] != -1) {
				livesLeft = cellData[cellIndex + 10];
				cellData[cellIndex + 10]=-1;
			}
			for(int i=0;i<2*countD;i+=2) {
				if (cellLs[i]==cellIndex) linkTarget=cellLs[i+1];
			}
			for(int i=0;i<2*bonusCount;i+=2) {
				if (bonusTable[i]!=-1 && bonusTable[i]==cellIndex) {
					ammo=bonusTable[i+1];
					// Clearing the key makes each bonus entry pay out only once.
					bonusTable[i]=-1;
				}
			}
			// cellNs holds three ints per entry and cellOs five: cell, entry, kind. Kind 1 sets
			// keys from cellQs; any other kind queues a sound. Only the last queued sound is
			// played.
			for(int i=0;i<3*countF;i+=3) {
				int entry;
				if (cellNs[i]==cellIndex && (entry=cellNs[i+1])!=-1) {
					if (cellNs[i+2]==1) {
						keys=cellQs[entry];
					} else {
						soundIndex=entry;
					}
				}
			}
			for(int i=0;i<5*countG;i+=5) {
				int entry;
				if (cellOs[i]==cellIndex && (entry=cellOs[i+1])!=-1) {
					if (cellOs[i+2]==1) {
						keys=cellQs[entry];
					} else {
						soundIndex=entry;
					}
				}
			}			
			for(int i=0;i<3*actionCount2;i+=3) {
				if (actionTable[i]==cellIndex) {
					if (actionTable[i+2]==1) {
						extraAction=actionTable[i+1];
					} else
						setMode(actionTable[i+1]);
				}
			}
			resetSelection();				
		} else {
			for(int i=0;i<5*countG;i+=5) {
				int entry;
				if ((entry=cellOs[i+3])!=-1) {
					if (cellOs[i+4]==1) {
						keys=cellQs[entry];
					} else {
						soundIndex=entry;
					}
				}
			}
		}				
		if (soundIndex!=-1) playSound(cellQs[soundIndex],128,1);
		// A slot with a nonzero flag is replaced by defaultTarget when this cell has nothing
		// pending: no +8 or +9, and no incoming link.
		if (bonusIndex!=-1 && defaultTarget!=-1 && cellFlags[2*bonusIndex+1]!=0) {
			boolean b1=false;
			if (cellData[cellIndex+8]!=-1 || cellData[cellIndex+9]!=-1 || hasLinkTo(cellIndex)) {
				b1=true;
			}
			if (!b1) bonusIndex=defaultTarget;
		}
		if (bonusIndex!=-1) {
			boolean b9=true;
			int offset=0;
			for(int i=0;i<cellCount;i++) {
				if (cellData[offset+8]!=-1) b9=false;
				if (cellData[offset+9]!=-1) b9=false;
				offset=getGlyphOffset(offset);
			}
			//Exit gate
			if (b9 && backItem!=-1 && linkTarget==-1) {
				parseAnimation(cellIs, cellFlags[2 * bonusIndex],-1,false,true,false);
				inputEnabled=false;
			} else startAnimation(cellIs, cellFlags[2 * bonusIndex]);
			levelLoaded=true;
			commandStep=0;
			int target;
			if ((target=bonusIndex)!=-1) {
				offset=0;
				for(int i=0;i<cellCount;i++) {
					boolean b3=false;
					//condition teleport
					if (cellData[offset + 7] == -2 && cellData[offset + 6] == target) {
						if (cellData[offset + 10] != -1) {
							livesLeft = cellData[offset+10];
						}
						if(cellData[offset + 9] != -1) tryEnterScene(cellData[offset + 9], 1,true);
						if(cellData[offset + 8] != -1) checkObjectTrigger(cellData[offset + 8], 1);
						b3 = true;
					}
					if (b3) {
						switch (cellData[offset]) {
							case 0:
								cellData[offset+13]=1;
								break;
							case 1:
								cellData[offset+12]=-1;
								break;
							case 2:
								if (cellData[offset+14] == 1) {
									cellData[offset + 14] = 0;
									break;
								}
								cellData[offset + 14] = 1;
								break;
							default:
								break;
						}
					}
					offset=getGlyphOffset(offset);
				}
			}
			resetSelection();
			int x = cursorPosX;
			int y = cursorPosY;
			burstLevel=1<<16;
			burstCenterX=x;
			burstCenterY=y;
		}
		return accepted;
	}
	
	
	private static void tickIdle() {
		idleTimer++;
		// The save timer and effect run only on every fifth call.
		if(idleTimer >= 5) {
			decrementSaveTimer(1);
			playEffect(0);
			idleTimer = 0;
		}		
	}


	/**
	 * Modes other than 0 and 1 keep the current coolDown.
	 */
	private static void setMode(int flag) {
		flashType = flag;
		switch(flashType) {
			case 0:
				coolDown = 100;
				break;
			case 1:
				coolDown = 300;
				delayTimer = 300;
				break;
		}
	}
	
	/**
	 * Subtracts menuOffset on each call. In mode 1 the value stops at 1 instead of 0: with
	 * coolDown 5 and menuOffset 8, mode 1 leaves 1 and other modes leave 0. A negative coolDown is
	 * left unchanged.
	 */
	private static void decayCoolDown() {
		if(coolDown == 0) return;
		if(coolDown > 0) {
			coolDown -= menuOffset;
			if (flashType==1) {
				if (coolDown<=0) coolDown=1;
			}
			if(coolDown < 0) coolDown = 0;
		}
	}
}
