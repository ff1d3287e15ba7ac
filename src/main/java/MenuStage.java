/**
 * Runs twelve timed puzzle stages, one static method each, all driven by a phase argument: 0
 * allocates GameCanvas.values and sets up, 1 advances a per-stage state machine, 2 draws the
 * current state, and runElapsedTime alone handles 3 by dropping its dice array. Every stage opens
 * with the same states: 0 waits on cancelPrompt, 1 holds an intro count, 2 waits on updateTimer,
 * and 3 builds a fresh puzzle from GameCanvas.power before the stage's own answer and result
 * states. Each stage keeps its puzzle in the shared values array, so a slot number means something
 * only inside one method. Phase 1 first copies nextState into state, so a transition chosen now
 * takes effect on the next update.
 */
public final class MenuStage
{
  /**
   * Four working numbers from 0 to 11 built in state 3 of runElapsedTime: indexes 0 and 1 form the
   * start pair and 2 and 3 the end pair. The array exists only between phase 0, which allocates
   * it, and phase 3, which sets it to null, so a state 3 update after teardown would hit a null
   * array.
   */
  public static int[] dice;
  /**
   * Increment label for runNumberPath, a sign followed by the step size such as "+7" or "-12"; it
   * is rebuilt each time that stage's state 3 builds a puzzle and drawn in its phase 2.
   */
  static String equationText;

  /**
   * Builds a two-field difference puzzle on a wheel of twelve steps: a start pair and an end pair
   * are chosen from a level row, the answer is end minus start with a borrow between fields, and
   * two decoys are made from it. State 4 animates a copy of the start pair toward the end pair,
   * state 9 takes the choice, and states 7 and 8 show the result before the next puzzle.
   */
  public static final void runElapsedTime (int phase)
  {
    if (phase == 0)
    {
      // Twenty-one slots: 0 and 1 keep the start pair, 2 and 3 the pair animated toward the end, 4
      // and 5 the difference, 10 a frame counter, 11 the shake offset, 12 the level row, 14 the
      // intro count, 15 to 17 the three packed choices, 18 the correct choice and 19 and 20 the
      // end pair.
      GameCanvas.values = new int[21];
      dice = new int[4];
      GameCanvas.startLevel ();
      GameCanvas.values [9] = 0;
      GameCanvas.values [10] = 0;
      GameCanvas.values [11] = 0;
      GameCanvas.setScreen (2, 0);
      // The intro count starts at 3999, already past the 1500 threshold state 1 tests, and is set
      // to 0 whenever updateState forces the stage into state 1.
      GameCanvas.values [14] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      // State 1 is left alone so its intro count runs undisturbed; in any other state updateState
      // may pull the stage back into state 1, zeroing the count, calling drawSpriteAt off screen
      // and saveLevel, and tickTimer then runs for that frame.
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [14] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          // Adds this frame's milliseconds to the intro count; until the count reaches 1500 and
          // while no key in either key set is held, the state only waits, and from then on
          // hasQueued is called every frame.
          GameCanvas.values [14] = (int)(GameCanvas.values [14] + GameCanvas.frameMillis);
          if (GameCanvas.values [14] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          // A true result from updateTimer hands over to state 3, which builds the puzzle on the
          // following update.
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          // Maps power onto a row of elapsedTimeLevels, for example power 50 gives 50 * 9 / 100 = 4. Power 100
          // gives row 9, so elapsedTimeLevels needs ten rows for that range.
          GameCanvas.values [12] = GameCanvas.power * 9 / 100;
          // Each level entry packs two four-bit fields: bits 4 to 7 become seat and bits 0 to 3
          // become specialA, so an entry of 0x23 gives seat 2 and specialA 3.
          short entry = GameCanvas.elapsedTimeLevels [GameCanvas.values [12]];
          int seat = (entry >> 4) & 15;
          int specialA = entry & 15;
          // The end pair's first value is the start's first plus randRange(1, 11), so once the
          // modulo below folds it into 0 to 11 it cannot equal dice[0]; the later swaps keep that,
          // since they only exchange the two values.
          dice [0] = GameCanvas.randRange (0, 11);
          dice [1] = GameCanvas.randRange (0, 11);
          dice [2] = dice [0] + GameCanvas.randRange (1, 11);
          dice [3] = GameCanvas.randRange (0, 11);
          // Seat 2 limits both start values to randRange(0, 3) times three, giving 0, 3, 6 or 9.
          if (seat == 2)
          {
            dice [0] = GameCanvas.randRange (0, 3) * 3;
            dice [1] = GameCanvas.randRange (0, 3) * 3;
          }
          // Any seat of 1 or more replaces the first pair's offset with randRange(1, 3) times
          // three, a move of 3, 6 or 9 steps, which still never lands on dice[0] after the modulo.
          if (seat >= 1)
          {
            dice [2] = dice [0] + GameCanvas.randRange (1, 3) * 3;
          }
          // specialA 3 copies the start's second value into the end's second value, so that
          // field's difference is zero; specialA is then reset to 0 so the direction count below
          // aims for no backward pair.
          if (specialA == 3)
          {
            dice [3] = dice [1];
            specialA = 0;
          }
          // dice[2] can reach 22 before this line, for example 11 + 11, and the modulo folds it
          // back into 0 to 11.
          dice [2] %= 12;
          // lastNo counts the pairs that run backward, start greater than end, so it is 0, 1 or 2
          // and is brought in line with specialA below. For example start 9, 2 and end 4, 7 gives
          // 1.
          int lastNo = 0;
          if (dice [0] > dice [2])
          {
            lastNo++;
          }
          if (dice [1] > dice [3])
          {
            lastNo++;
          }
          // Off by one: since dice[0] and dice[2] are never equal, swapping them reverses the
          // first pair's direction and changes the count by exactly one. The count is then
          // rebuilt, because that reversal can move it the wrong way when the backward pair was
          // the second one.
          if (specialA != lastNo)
          {
            if (Math.abs (specialA - lastNo) == 1)
            {
              GameCanvas.swapEntries (dice, 0, 2);
            }
            lastNo = 0;
            if (dice [0] > dice [2])
            {
              lastNo++;
            }
            if (dice [1] > dice [3])
            {
              lastNo++;
            }
            // A gap that is still there, such as a count of 0 against a target of 2, is closed by
            // reversing both pairs at once; a pair whose two values are equal counts as forward
            // either way.
            if (specialA != lastNo)
            {
              GameCanvas.swapEntries (dice, 0, 2);
              GameCanvas.swapEntries (dice, 1, 3);
            }
          }
          // Half the time the two pairs trade places, so the pair shaped by seat is not tied to
          // the first field.
          if (GameCanvas.randRange (0, 1) == 0)
          {
            GameCanvas.swapEntries (dice, 0, 1);
            GameCanvas.swapEntries (dice, 2, 3);
          }
          // Slots 0 and 1 keep the start pair for drawing, while 2 and 3 begin as a copy of it and
          // are stepped toward the end pair in slots 19 and 20 during state 4.
          GameCanvas.values [0] = dice [0];
          GameCanvas.values [2] = dice [0];
          GameCanvas.values [1] = dice [1];
          GameCanvas.values [3] = dice [1];
          GameCanvas.values [19] = dice [2];
          GameCanvas.values [20] = dice [3];
          // End minus start per field with a borrow: start 5, 10 and end 8, 4 give 3 and -6, so
          // the second becomes 6 after adding 12 and the first drops to 2. On a borrow the
          // animated first value also starts one step ahead.
          GameCanvas.values [4] = GameCanvas.values [19] - GameCanvas.values [0];
          GameCanvas.values [5] = GameCanvas.values [20] - GameCanvas.values [1];
          if (GameCanvas.values [5] < 0)
          {
            GameCanvas.values [5] += 12;
            GameCanvas.values [4]--;
            GameCanvas.values [2]++;
          }
          // A negative first field wraps onto the wheel, for example 2 - 9 = -7 becomes 5.
          if (GameCanvas.values [4] < 0)
          {
            GameCanvas.values [4] += 12;
          }
          // Picks which of the three answer slots, 15 to 17, holds the correct difference. That
          // slot number is passed to checkAnswer when the answer is checked.
          GameCanvas.values [18] = GameCanvas.randRange (0, 2);
          // The correct answer is packed with the first field above bit 8 and the second below, so
          // fields 2 and 6 give 518.
          GameCanvas.values [15 + GameCanvas.values [18]] = (GameCanvas.values [4] << 8) + GameCanvas.values [5];
          int vx = 0;
          int vy = 0;
          int vz = 0;
          int vw = 0;
          // Each decoy changes the answer by an offset of 1 to 11 in at least one field, using
          // randRange ranges of 1 to 5 against 6 to 11 whenever both decoys alter the same field.
          // With the modulo 12 below, the answer and both decoys therefore come out as three
          // different packed values.
          if (GameCanvas.randRange (0, 1) == 0)
          {
            vx = GameCanvas.values [4];
            vy = GameCanvas.values [5] + GameCanvas.randRange (1, 5);
            if (GameCanvas.randRange (0, 1) == 0)
            {
              vz = vx;
              vw = GameCanvas.values [5] + GameCanvas.randRange (6, 11);
            }
            else
            {
              vz = GameCanvas.values [4] + GameCanvas.randRange (1, 11);
              vw = vy;
            }
          }
          else
          {
            vx = GameCanvas.values [4] + GameCanvas.randRange (1, 5);
            vy = GameCanvas.values [5];
            if (GameCanvas.randRange (0, 1) == 0)
            {
              vz = vx;
              vw = GameCanvas.values [5] + GameCanvas.randRange (1, 11);
            }
            else
            {
              vz = GameCanvas.values [4] + GameCanvas.randRange (6, 11);
              vw = vy;
            }
          }
          // The decoys fill the two other slots in rotation; with the answer in slot 16, that is
          // index 1, the first decoy goes to 17 and the second to 15.
          GameCanvas.values [15 + (GameCanvas.values [18] + 1) % 3] = ((vx % 12) << 8) + (vy % 12);
          GameCanvas.values [15 + (GameCanvas.values [18] + 2) % 3] = ((vz % 12) << 8) + (vw % 12);
          GameCanvas.nextState = 4;
          break;
        }
        case 4:
          // Each frame steps the animated pair one value toward the end pair, wrapping at 12, and
          // counts frames in slot 10; from start 10 to end 1 it shows 11, 0, 1. When both fields
          // match, the cursor is cleared and state 9 takes the choice.
          if (GameCanvas.values [19] == GameCanvas.values [2] && GameCanvas.values [20] == GameCanvas.values [3])
          {
            GameCanvas.values [10] = 0;
            GameCanvas.targetTick = 0;
            GameCanvas.menuIndex = -1;
            GameCanvas.nextState = 9;
          }
          else
          {
            GameCanvas.values [10]++;
            if (GameCanvas.values [19] != GameCanvas.values [2])
            {
              GameCanvas.values [2] = ++GameCanvas.values [2] % 12;
            }
            if (GameCanvas.values [20] != GameCanvas.values [3])
            {
              GameCanvas.values [3] = ++GameCanvas.values [3] % 12;
            }
          }
          break;
        case 7:
        case 8:
          // The offset flips sign every frame, so after a wrong answer sets it to 1 the two dice
          // jiggle one pixel each way; a right answer leaves it at 0. Both result states return to
          // state 3 once pulseReady is true, clearing the offset.
          GameCanvas.values [11] = -GameCanvas.values [11];
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 3;
            GameCanvas.values [11] = 0;
          }
          break;
        case 9:
          // The cursor moves over the three choices each frame, but the choice is checked against
          // slot 18 only while a key in the mask 262176 is held.
          GameCanvas.moveCursor (1, 3);
          if ((GameCanvas.keysHeld & 262176) == 0)
          {
            break;
          }
          if (GameCanvas.checkAnswer (GameCanvas.values [18]))
          {
            GameCanvas.nextState = 7;
          }
          else
          {
            GameCanvas.values [11] = 1;
            GameCanvas.nextState = 8;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [5]);
      GameCanvas.drawState ();
      // The condition holds for every state above 2; states 7 and 8 already satisfy its first
      // part, so dice, choices and hint show from state 3 on.
      if (GameCanvas.state != 2 && GameCanvas.state != 1 && GameCanvas.state != 0 || GameCanvas.state == 7 || GameCanvas.state == 8)
      {
        // The fixed start pair is drawn at x 52 and the animated pair at x 156, each moved by the
        // jiggle offset in opposite directions.
        GameCanvas.drawDie (52 + GameCanvas.values [11], 60, GameCanvas.values [0], GameCanvas.values [1], GameCanvas.power);
        GameCanvas.drawDie (156 - GameCanvas.values [11], 60, GameCanvas.values [2], GameCanvas.values [3], GameCanvas.power);
        // Outside the result states the middle sprite blinks, shown only when nowTime modulo 600
        // is above 300, half of each 600 ms cycle.
        if (GameCanvas.state == 7 || GameCanvas.state == 8 || GameCanvas.nowTime % 600L > 300L)
        {
          GameCanvas.spritesA [5].paintFrame (GameCanvas.graphics, 2, 101, 60, 0, 0, 0);
        }
        if (GameCanvas.state == 9 || GameCanvas.state == 7 || GameCanvas.state == 8)
        {
          for (int i = 0; i < 3; i++)
          {
            // Each packed choice is drawn as its high field and its low field times five, so 518
            // shows 2 and 30; the entry equal to menuIndex is highlighted, and none is while
            // menuIndex is -1.
            GameCanvas.drawTimeChoice (0, 110 + i * 22, GameCanvas.values [15 + i] >> 8, (GameCanvas.values [15 + i] & 255) * 5, i == GameCanvas.menuIndex);
          }
        }
        GameCanvas.spritesA [1].setFrame (1);
        GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [155], 104, 176, 1);
      }
      else if (GameCanvas.state == 1)
      {
        GameCanvas.drawTimer ();
      }
      else if (GameCanvas.state == 0)
      {
        GameCanvas.showMenu (false);
      }
      else
      {
        GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
      }
      if (GameCanvas.state == 7)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 8)
      {
        GameCanvas.finishStage (false);
      }
      // The HUD is skipped only in state 0 when gameMode is 0.
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
    }
    if (phase == 3)
    {
      // Teardown releases the dice array; no other stage in this class has a phase 3 branch.
      dice = null;
    }
  }



  /**
   * Builds one row of pieces from the level settings and two further rows from it, then asks which
   * of three rows drawn at y 135, 155 and 175 is the one built at slot 2. The correct row's height
   * and index are chosen at random, the cursor starts in the middle, and states 5 and 6 show the
   * result.
   */
  public static final void runPrintPress (int phase)
  {
    if (phase == 0)
    {
      // Forty slots: 1 the power, 2 to 9 the source row, 14 and 22 the starts of the two mutated
      // rows, 10 and 32 to 33 level settings, 11 to 13 row heights, 30 the cursor height, 34 to 36
      // row arguments, 38 the intro count and 39 the correct index.
      GameCanvas.values = new int[40];
      GameCanvas.startLevel ();
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [37] = 0;
      GameCanvas.values [38] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [38] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          // Slot 38 is the state-1 timer here, while slot 1 holds power in state 3.
          GameCanvas.values [38] = (int)(GameCanvas.values [38] + GameCanvas.frameMillis);
          if (GameCanvas.values [38] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
          GameCanvas.values [1] = GameCanvas.power;
          // Linear scan for the last cellTable row whose first column is at most power + 1; with
          // rows starting at 0, 20 and 50, power 30 stops on the row for 20. Row 0 is kept when no
          // later row qualifies, and the length - 1 bound keeps the scan inside the table.
          for (GameCanvas.stepA = 0; GameCanvas.stepA < GameCanvas.cellTable.length - 1 && GameCanvas.cellTable [GameCanvas.stepA + 1] [0] <= GameCanvas.values [1] + 1; GameCanvas.stepA++)
            ;
          // Columns 1 to 3 of the chosen row go to slots 10, 32 and 33; this method does not read
          // them again, and the helpers below receive the whole values array.
          GameCanvas.values [10] = GameCanvas.cellTable [GameCanvas.stepA] [1];
          GameCanvas.values [32] = GameCanvas.cellTable [GameCanvas.stepA] [2];
          GameCanvas.values [33] = GameCanvas.cellTable [GameCanvas.stepA] [3];
          GameCanvas.initPieces (GameCanvas.values, 2);
          // Masking nextInt to its low 16 bits keeps the value non-negative before the modulo,
          // since nextInt can return a negative number; for example -1 becomes 65535, and 65535 %
          // 3 gives 0.
          switch ((GameCanvas.random.nextInt () & 65535) % 3)
          {
            case 0:
              // Slot 11 is the y position of the correct row, and slot 39 is its index for checkAnswer.
              // The values 135, 155 and 175 are 20 pixels apart.
              GameCanvas.values [11] = 135;
              GameCanvas.values [39] = 0;
              break;
            case 1:
              GameCanvas.values [11] = 155;
              GameCanvas.values [39] = 1;
              break;
            case 2:
              GameCanvas.values [11] = 175;
              GameCanvas.values [39] = 2;
              break;
          }
          GameCanvas.mutatePieces (GameCanvas.values, 2, 14, 22);
          // The two other rows take the free heights in order: slot 12 takes 135 unless the answer
          // uses it, and slot 13 takes 155 unless already used, otherwise 175. An answer at 135
          // gives 155 and 175, and one at 175 gives 135 and 155.
          GameCanvas.values [12] = 135;
          if (GameCanvas.values [12] == GameCanvas.values [11])
          {
            GameCanvas.values [12] = 155;
          }
          GameCanvas.values [13] = 155;
          if (GameCanvas.values [13] == GameCanvas.values [11] || GameCanvas.values [13] == GameCanvas.values [12])
          {
            GameCanvas.values [13] = 175;
          }
          // Slots 34 to 36 become the last argument of drawDiceRow for the three rows; the cursor
          // starts on index 1, the middle row at y 155.
          GameCanvas.values [34] = 5;
          GameCanvas.values [35] = 5;
          GameCanvas.values [36] = 5;
          GameCanvas.values [30] = 155;
          GameCanvas.menuIndex = 1;
          GameCanvas.targetTick = 0;
          GameCanvas.nextState = 4;
          break;
        case 4:
          // Nothing happens without a held key; moveCursor then updates menuIndex, and the cursor
          // height follows it before the confirm mask is tested.
          if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.moveCursor (1, 3);
          switch (GameCanvas.menuIndex)
          {
            case 0:
              GameCanvas.values [30] = 135;
              break;
            case 1:
              GameCanvas.values [30] = 155;
              break;
            case 2:
              GameCanvas.values [30] = 175;
              break;
          }
          if ((GameCanvas.keysHeld & 262176) == 0)
          {
            break;
          }
          // The index stored in slot 39 when the correct row's height was picked is what
          // checkAnswer receives.
          if (GameCanvas.checkAnswer (GameCanvas.values [39]))
          {
            GameCanvas.nextState = 5;
          }
          else
          {
            GameCanvas.nextState = 6;
          }
          break;
        case 5:
        case 6:
          // Both result states go back to state 3 for a new puzzle once pulseReady is true.
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 3;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [2]);
      GameCanvas.drawState ();
      if (GameCanvas.state == 2 || GameCanvas.state == 1 || GameCanvas.state == 0)
      {
        if (GameCanvas.state == 1)
        {
          GameCanvas.drawTimer ();
        }
        else
        {
          if (GameCanvas.state == 0)
          {
            GameCanvas.showMenu (false);
          }
          else
          {
            GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          }
        }
      }
      else
      {
        GameCanvas.sprites [0].setFrame (0);
        for (GameCanvas.stepA = 0; GameCanvas.stepA < 8; GameCanvas.stepA++)
        {
          // A piece value of 12 draws nothing; any other value uses frame value * 8 + index, so
          // value 3 at index 5 draws frame 29.
          if (GameCanvas.values [2 + GameCanvas.stepA] != 12)
          {
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [2 + GameCanvas.stepA] * 8 + GameCanvas.stepA, 36, 45, 0, 0, 0);
          }
        }
        GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 96, 36, 45, 0, 0, 0);
        GameCanvas.graphics.setColor (9961204);
        // The highlight bar sits 3 pixels above the cursor row and is 20 tall, matching the
        // 20-pixel spacing of the rows.
        GameCanvas.graphics.fillRect (36, GameCanvas.values [30] - 3, 153, 20);
        GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 111, 138, 70, 0, 0, 0);
        // The side arrow follows the cursor height, drawn 5 pixels below the bar's row position.
        GameCanvas.drawArrow (GameCanvas.spritesA [5], 2, 5, GameCanvas.values [30] + 5, -2, 0, 8);
        // The correct row from slot 2 is drawn at its random height and the mutated rows from
        // slots 14 and 22 at the two remaining heights.
        GameCanvas.drawDiceRow (53, GameCanvas.values [11], GameCanvas.values, 2, GameCanvas.values [34]);
        GameCanvas.drawDiceRow (53, GameCanvas.values [12], GameCanvas.values, 14, GameCanvas.values [35]);
        GameCanvas.drawDiceRow (53, GameCanvas.values [13], GameCanvas.values, 22, GameCanvas.values [36]);
        // Dashed line at x 61: 6-pixel dashes every 7 pixels from y 23, drawn while a dash ends
        // before y 208.
        int a1 = 23;
        GameCanvas.graphics.setColor (14840383);
        for (; a1 + 5 < 208; a1 += 7)
        {
          GameCanvas.graphics.drawLine (61, a1, 61, a1 + 5);
        }
        GameCanvas.spritesA [1].setFrame (1);
        GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [173], 104, 115, 1);
      }
      if (GameCanvas.state == 5)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 6)
      {
        GameCanvas.finishStage (false);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
    }
  }



  /**
   * Shows a sequence of pictures one at a time at positions on a three-column layout, then asks
   * which candidate matches the item at a randomly chosen place in the sequence. Power sets the
   * sequence length, the time each item stays up and how varied the pictures are; the answer sits
   * at a random candidate index.
   */
  public static final void runInOrder (int phase)
  {
    if (phase == 0)
    {
      // Slot map: 0 the power, 57 on item frames, 62 on item frame sets, 67 the asked place, 68 to
      // 71 and 73 to 76 the candidates, 78 on item positions, 83 items shown, 85 show time, 86 its
      // timer, 103 the length, 104 the candidate count, 105 to 107 layout, 109 the intro count,
      // 110 and 111 text widths, 112 to 114 ranges and 115 the answer index.
      GameCanvas.values = new int[116];
      GameCanvas.startLevel ();
      GameCanvas.setScreen (2, 0);
      GameCanvas.spritesA [1].setFrame (1);
      GameCanvas.spritesA [1].setLabel (GameCanvas.strings [161]);
      // GameUtil.maxLineWidth is read right after each setLabel; slot 110 keeps the result for
      // text 161 and slot 111 for the ordinal label with text 162. Slot 67 is still 0 from the
      // fresh array, so the widths come from the first ordinal label.
      GameCanvas.values [110] = GameUtil.maxLineWidth;
      GameCanvas.spritesA [1].setLabel (GameCanvas.strings [163 + GameCanvas.values [67]] + " " + GameCanvas.strings [162]);
      GameCanvas.values [111] = GameUtil.maxLineWidth;
      // The intro count starts at 3999, past the 1500 threshold of state 1, and is zeroed when
      // updateState forces state 1.
      GameCanvas.values [109] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [109] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [109] = (int)(GameCanvas.values [109] + GameCanvas.frameMillis);
          if (GameCanvas.values [109] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          GameCanvas.values [0] = GameCanvas.power;
          GameCanvas.values [83] = 0;
          // Power picks one of four bands, each setting the show time per item in slot 85, the
          // length in 103 and three ranges in 112 to 114. For power 25: 900 - 150 = 750 ms, length
          // 3, and 112, 113 and 114 become 2, 2 and 3.
          if (GameCanvas.values [0] < 10)
          {
            GameCanvas.values [85] = 900 - GameCanvas.values [0] * 10;
            GameCanvas.values [103] = 2;
            GameCanvas.values [112] = 1 + GameCanvas.values [0] / 5;
            GameCanvas.values [113] = 1;
            GameCanvas.values [114] = 1 + GameCanvas.values [0] / 4;
          }
          else if (GameCanvas.values [0] < 40)
          {
            GameCanvas.values [85] = 900 - (GameCanvas.values [0] - 10) * 10;
            GameCanvas.values [103] = 3;
            GameCanvas.values [112] = 1 + (GameCanvas.values [0] - 10) / 10;
            GameCanvas.values [113] = 1 + (GameCanvas.values [0] - 10) / 15;
            GameCanvas.values [114] = 2 + (GameCanvas.values [0] - 10) / 10;
          }
          else if (GameCanvas.values [0] < 70)
          {
            GameCanvas.values [85] = 800 - (GameCanvas.values [0] - 40) * 10;
            GameCanvas.values [103] = 4;
            GameCanvas.values [112] = 2 + (GameCanvas.values [0] - 40) / 10;
            GameCanvas.values [113] = 2 + (GameCanvas.values [0] - 40) / 15;
            GameCanvas.values [114] = 3 + (GameCanvas.values [0] - 40) / 10;
          }
          else
          {
            GameCanvas.values [85] = 700 - (GameCanvas.values [0] - 70) * 10;
            GameCanvas.values [103] = 5;
            GameCanvas.values [112] = 3 + (GameCanvas.values [0] - 70) / 10;
            GameCanvas.values [113] = 3 + (GameCanvas.values [0] - 70) / 15;
            GameCanvas.values [114] = 4 + (GameCanvas.values [0] - 70) / 10;
          }
          // Caps slot 112 at 4 and slot 114 at 5, and copies the length capped at 4 into slot 104,
          // so a length of 5 still offers four candidates.
          GameCanvas.values [112] = GameCanvas.values [112] < 4 ? GameCanvas.values [112] : 4;
          GameCanvas.values [104] = GameCanvas.values [103] < 4 ? GameCanvas.values [103] : 4;
          GameCanvas.values [114] = GameCanvas.values [114] < 5 ? GameCanvas.values [114] : 5;
          // After advanceRandom with slot 112 times 4, the first length entries of
          // GameCanvas.order become the item frames.
          GameCanvas.advanceRandom (GameCanvas.values [112] * 4);
          for (int z = 0; z < GameCanvas.values [103]; z++)
          {
            GameCanvas.values [57 + z] = GameCanvas.order [z];
          }
          GameCanvas.advanceRandom (4);
          // Each item's frame set is read from order at an index from randRange(0, slot 113 - 1),
          // so a small slot 113 repeats the same set.
          for (int z = 0; z < GameCanvas.values [103]; z++)
          {
            GameCanvas.values [62 + z] = GameCanvas.order [GameCanvas.randRange (0, GameCanvas.values [113] - 1)];
          }
          // Item positions come straight from order after advanceRandom(9) at the top range; below
          // it, an adjacency row is picked between stepValues[114 - 1] and stepValues[114] - 1.
          // Phase 2 draws position p at column p % 3 and row p / 3.
          if (GameCanvas.values [114] >= 5)
          {
            GameCanvas.advanceRandom (9);
            for (int z = 0; z < GameCanvas.values [103]; z++)
            {
              GameCanvas.values [78 + z] = GameCanvas.order [z];
            }
          }
          else
          {
            int pick = GameCanvas.randRange (GameCanvas.stepValues [GameCanvas.values [114] - 1], GameCanvas.stepValues [GameCanvas.values [114]] - 1);
            for (int z = 0; z < GameCanvas.values [103]; z++)
            {
              GameCanvas.values [78 + z] = GameCanvas.adjacency [pick] [z];
            }
          }
          // Slot 67 is the asked place, 0 to length - 1, and the correct candidate copies that
          // item's frame into slot 68 and its frame set into slot 73.
          GameCanvas.values [67] = (GameCanvas.random.nextInt () & 65535) % GameCanvas.values [103];
          GameCanvas.values [68] = GameCanvas.values [57 + GameCanvas.values [67]];
          GameCanvas.values [73] = GameCanvas.values [62 + GameCanvas.values [67]];
          // Each decoy pairs a random item frame with a set from slots 62 to 66; one equal in both
          // to an earlier candidate steps z back and is drawn again, so every candidate differs
          // from the others in frame or set.
          for (int z = 1; z < GameCanvas.values [104]; z++)
          {
            GameCanvas.values [68 + z] = GameCanvas.values [57 + (GameCanvas.random.nextInt () & 65535) % GameCanvas.values [103]];
            GameCanvas.values [73 + z] = GameCanvas.values [62 + (GameCanvas.random.nextInt () & 65535) % 5];
            for (int pick = 0; pick < z; pick++)
            {
              if (GameCanvas.values [68 + pick] != GameCanvas.values [68 + z] || GameCanvas.values [73 + pick] != GameCanvas.values [73 + z])
              {
                continue;
              }
              z--;
              break;
            }
          }
          int h2 = 0;
          // Swaps the correct answer into a random slot and stores that slot in slot 115 for
          // checkAnswer. Slots 87 and 88 serve as swap temporaries.
          if ((h2 = GameCanvas.randRange (0, GameCanvas.values [104] - 1)) != 0)
          {
            GameCanvas.values [87] = GameCanvas.values [68];
            GameCanvas.values [88] = GameCanvas.values [73];
            GameCanvas.values [68] = GameCanvas.values [68 + h2];
            GameCanvas.values [73] = GameCanvas.values [73 + h2];
            GameCanvas.values [68 + h2] = GameCanvas.values [87];
            GameCanvas.values [73 + h2] = GameCanvas.values [88];
          }
          GameCanvas.values [115] = h2;
          GameCanvas.nextState = 4;
          break;
        }
        case 4:
          // Slot 86 adds frame time; each time it passes the show time, the next item comes up,
          // and after the last one the choice state starts. Three items at 750 ms take about 2.25
          // seconds.
          GameCanvas.values [86] = (int)(GameCanvas.values [86] + GameCanvas.frameMillis);
          if (GameCanvas.values [86] > GameCanvas.values [85])
          {
            GameCanvas.values [86] = 0;
            GameCanvas.values [83]++;
            if (GameCanvas.values [83] == GameCanvas.values [103])
            {
              GameCanvas.menuIndex = -1;
              GameCanvas.nextState = 5;
              GameCanvas.targetTick = 0;
            }
          }
          break;
        case 5:
          // The cursor ranges over the slot 104 candidates, and the choice is checked only while a
          // key in the mask 262176 is held.
          GameCanvas.moveCursor (0, GameCanvas.values [104]);
          if ((GameCanvas.keysHeld & 262176) == 0)
          {
            break;
          }
          if (GameCanvas.checkAnswer (GameCanvas.values [115]))
          {
            GameCanvas.nextState = 6;
          }
          else
          {
            GameCanvas.nextState = 7;
          }
          break;
        case 6:
        case 7:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 3;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [8]);
      GameCanvas.drawState ();
      switch (GameCanvas.state)
      {
        case 0:
          GameCanvas.showMenu (false);
          break;
        case 1:
          GameCanvas.drawTimer ();
          break;
        case 2:
          GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          break;
        case 4:
          GameCanvas.spritesA [2].setFrame (3);
          GameCanvas.spritesA [2].drawString (GameCanvas.graphics, GameCanvas.strings [159], 104, 30, 1);
          // Only the current item is drawn, with its frame set and frame, while items remain;
          // position 5 lands at x 32 + 2 * 38 = 108 and y 60 + 1 * 38 = 98.
          if (GameCanvas.values [83] < GameCanvas.values [103])
          {
            GameCanvas.sprites [0].setFrame (GameCanvas.values [62 + GameCanvas.values [83]]);
            int h1 = 32 + (GameCanvas.values [78 + GameCanvas.values [83]] % 3) * 38;
            int h2 = 60 + (GameCanvas.values [78 + GameCanvas.values [83]] / 3) * 38;
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [57 + GameCanvas.values [83]], h1, h2, 0, 0, 0);
          }
          break;
        case 5:
        case 6:
        case 7:
          if (GameCanvas.state == 5)
          {
            GameCanvas.spritesA [1].setFrame (1);
            GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [160], 104, 134, 1);
            // The question is centered as two texts with a 14-pixel gap for the number: start x is
            // (208 - w110 - w111 - 14) >> 1, plus 1. Widths 60 and 80 give 28, and the number goes
            // at 27 + 60 = 87. The shift applies to the whole difference because >> binds looser
            // than -.
            GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [161], (208 - GameCanvas.values [110] - GameCanvas.values [111] - 14 >> 1) + 1, 104, 0);
            // The ordinal label index is capped at 163 + 3, so every place from the fourth on
            // shares the last label, while the number drawn is the place plus one.
            GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [163 + (GameCanvas.values [67] >= 3 ? 3 : GameCanvas.values [67])] + " " + GameCanvas.strings [162], (208 - GameCanvas.values [110] - GameCanvas.values [111] - 14 >> 1) + GameCanvas.values [110] + 14 + 1, 104, 0);
            GameCanvas.spritesA [2].setFrame (2);
            GameCanvas.spritesA [2].drawNumber (GameCanvas.graphics, GameCanvas.values [67] + 1, (208 - GameCanvas.values [110] - GameCanvas.values [111] - 14 >> 1) + GameCanvas.values [110], 96, 0);
          }
          GameCanvas.graphics.setColor (15195008);
          GameCanvas.graphics.fillRect (0, 152, 208, 34);
          // Spacing shrinks as candidates grow, 63, 59 or 55 pixels, and the row is centered for
          // 30-pixel items: four candidates give (208 - 165 - 30) / 2 = 6 as the first x, with the
          // arrows 15 pixels further right.
          if (GameCanvas.values [104] < 3)
          {
            GameCanvas.values [107] = 63;
          }
          else if (GameCanvas.values [104] < 4)
          {
            GameCanvas.values [107] = 59;
          }
          else
          {
            GameCanvas.values [107] = 55;
          }
          GameCanvas.values [106] = (208 - GameCanvas.values [107] * (GameCanvas.values [104] - 1) - 30) / 2;
          GameCanvas.values [105] = GameCanvas.values [106] + 15;
          GameCanvas.drawArrow (GameCanvas.spritesA [5], 1, GameCanvas.values [105] + GameCanvas.menuIndex * GameCanvas.values [107], 144, 0, -1, 4);
          GameCanvas.drawArrow (GameCanvas.spritesA [5], 0, GameCanvas.values [105] + GameCanvas.menuIndex * GameCanvas.values [107], 193, 0, 1, 4);
          // Each candidate is drawn with its own frame set and frame along the centered row at y
          // 155.
          for (int a1 = 0; a1 < GameCanvas.values [104]; a1++)
          {
            GameCanvas.sprites [0].setFrame (GameCanvas.values [73 + a1]);
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [68 + a1], GameCanvas.values [106] + a1 * GameCanvas.values [107], 155, 0, 0, 0);
          }
          if (GameCanvas.state == 6)
          {
            GameCanvas.finishStage (true);
          }
          else if (GameCanvas.state == 7)
          {
            GameCanvas.finishStage (false);
          }
          break;
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
    }
  }



  /**
   * Shows a grid of tiles and a palette of tile kinds, then has the player rebuild the grid cell
   * by cell in reading order by choosing palette entries; a wrong choice ends the round. The board
   * slides in by halving an offset from 208 down to 1 and slides out by doubling it back.
   */
  public static final void runTileCopy (int phase)
  {
    if (phase == 0)
    {
      // Thirty-seven slots: 1 rows, 2 columns, 3 the first frame of the kind range, 4 its length,
      // 5 the palette size, 6 to 11 palette frames, 12 to 23 cell kinds, 24 slide offset, 25
      // palette cursor, 26 cells done, 27 and 28 tile width and height, 36 the intro count.
      GameCanvas.values = new int[37];
      GameCanvas.startLevel ();
      GameCanvas.values [0] = 0;
      // The slide offset starts fully out at 208 so the first puzzle slides in from the screen
      // edge.
      GameCanvas.values [24] = 208;
      GameCanvas.values [27] = 19;
      GameCanvas.values [28] = 19;
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [36] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [36] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [36] = (int)(GameCanvas.values [36] + GameCanvas.frameMillis);
          if (GameCanvas.values [36] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          // Scales power by 4096 / 21557, about 0.19, so power 100 gives 19 and power 50 gives 9.
          int diff = (GameCanvas.power << 12) / 21557;
          int fillKind = (diff + 1) / 3;
          // fillKind 0 to 4 gives 2 rows of 1 + fillKind columns and 2 + fillKind palette kinds,
          // so 3 gives 2 by 4 with 5 kinds; fillKind 5 and 6 give 3 rows of 3 or 4 columns and 6
          // kinds.
          if (fillKind < 5)
          {
            GameCanvas.values [1] = 2;
            GameCanvas.values [2] = 1 + fillKind;
            GameCanvas.values [5] = 2 + fillKind;
          }
          else if (fillKind < 7)
          {
            GameCanvas.values [1] = 3;
            GameCanvas.values [2] = fillKind - 2;
            GameCanvas.values [5] = 6;
          }
          // diffEx adds 1, plus one per further 16 steps, once diff reaches 2: diff 9 gives 9 + 1
          // + 0 = 10, so cellCount is 10 % 3 = 1. cellCount then picks one of three frame ranges,
          // and a coin flip picks between two sets of ranges.
          int diffEx = diff + (diff < 2 ? 0 : 1 + (diff - 1 >> 4));
          int cellCount = diffEx % 3;
          if ((GameCanvas.random.nextInt () & 1) != 0)
          {
            if (cellCount == 0)
            {
              GameCanvas.values [3] = 0;
              GameCanvas.values [4] = 16;
            }
            else if (cellCount == 1)
            {
              GameCanvas.values [3] = 124;
              GameCanvas.values [4] = 22;
            }
            else
            {
              GameCanvas.values [3] = 101;
              GameCanvas.values [4] = 23;
            }
          }
          else if (cellCount == 0)
          {
            GameCanvas.values [3] = 16;
            GameCanvas.values [4] = 31;
          }
          else if (cellCount == 1)
          {
            GameCanvas.values [3] = 73;
            GameCanvas.values [4] = 28;
          }
          else
          {
            GameCanvas.values [3] = 47;
            GameCanvas.values [4] = 26;
          }
          // Palette frames come from equal strips of the frame range, one frame per strip from a
          // random start, wrapping inside the range; 16 frames and 4 kinds give strips of 4. A
          // duplicate rolls the offset back and redraws that entry.
          int step = GameCanvas.values [4] / GameCanvas.values [5];
          int offset = (GameCanvas.random.nextInt () & 65535) % GameCanvas.values [4];
          for (int z8 = 0; z8 < GameCanvas.values [5]; z8++)
          {
            GameCanvas.values [6 + z8] = GameCanvas.values [3] + (offset + (GameCanvas.random.nextInt () & 65535) % step) % GameCanvas.values [4];
            offset += step;
            for (int z9 = 0; z9 < z8; z9++)
            {
              if (GameCanvas.values [6 + z9] != GameCanvas.values [6 + z8])
              {
                continue;
              }
              offset -= step;
              z8--;
              break;
            }
          }
          // All cells start at -1, marking them empty for the filling passes below.
          int cells = GameCanvas.values [2] * GameCanvas.values [1];
          for (int z9 = 0; z9 < cells; z9++)
          {
            GameCanvas.values [12 + z9] = -1;
          }
          // Kind k is placed once in each of the evenly spaced stretches of cells / palette size
          // cells; the stretches do not overlap, so every kind lands in its own cell and each
          // appears at least once.
          offset = cells / GameCanvas.values [5];
          int z10 = (GameCanvas.random.nextInt () & 65535) % cells;
          for (int z11 = 0; z11 < GameCanvas.values [5]; z11++)
          {
            GameCanvas.values [12 + (z10 + (GameCanvas.random.nextInt () & 65535) % offset) % cells] = z11;
            z10 += offset;
          }
          // Cells left at -1 get a random kind from the palette.
          for (int z11 = 0; z11 < cells; z11++)
          {
            if (GameCanvas.values [12 + z11] >= 0)
            {
              continue;
            }
            GameCanvas.values [12 + z11] = (GameCanvas.random.nextInt () & 65535) % GameCanvas.values [5];
          }
          // Random swaps shuffle the kinds; the partner index runs from 1 to cells - 1, so cell 0
          // moves only when it is the z11 side of a swap.
          for (int z11 = 0; z11 < cells; z11++)
          {
            if ((GameCanvas.random.nextInt () & 1) == 0)
            {
              continue;
            }
            int z12 = 1 + (GameCanvas.random.nextInt () & 65535) % (cells - 1);
            int z13 = GameCanvas.values [12 + z12];
            GameCanvas.values [12 + z12] = GameCanvas.values [12 + z11];
            GameCanvas.values [12 + z11] = z13;
          }
          GameCanvas.values [25] = 0;
          GameCanvas.values [26] = 0;
          GameCanvas.nextState = 4;
          break;
        }
        case 4:
          // Slide in: the offset halves each frame, 208, 104, 52, 26, 13, 6, 3, 1, and input
          // starts once it reaches 1.
          if (GameCanvas.values [24] == 1)
          {
            GameCanvas.targetTick = 0;
            GameCanvas.nextState = 5;
          }
          else
          {
            GameCanvas.values [24] = GameCanvas.values [24] >> 1;
          }
          break;
        case 5:
        {
          if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          // as starts at 12 for any other held key, becomes 11 for a palette move and -1 for
          // confirm; only 12 reaches setPrompt, and only when more than 15 seconds remain and
          // actionKind is 0.
          int as = 12;
          if ((GameCanvas.keysHeld & 65600) != 0)
          {
            as = 11;
            // One mask steps the cursor forward and the other back through the palette, wrapping
            // from the last kind to 0 and from 0 to the last.
            if (++GameCanvas.values [25] >= GameCanvas.values [5])
            {
              GameCanvas.values [25] = 0;
            }
          }
          else if ((GameCanvas.keysHeld & 32784) != 0)
          {
            as = 11;
            if (--GameCanvas.values [25] < 0)
            {
              GameCanvas.values [25] = GameCanvas.values [5] - 1;
            }
          }
          else if ((GameCanvas.keysHeld & 262176) != 0)
          {
            as = -1;
            GameCanvas.nextState = 6;
          }
          if (GameCanvas.stateTimeLimit - GameCanvas.stateElapsed / 1000 > 15 && as == 12 && GameCanvas.actionKind == 0)
          {
            GameCanvas.setPrompt (as);
          }
          break;
        }
        case 6:
          // The current cell's kind is compared with the cursor: a mismatch records a failure, a
          // match advances slot 26, and matching the last cell records success. With 8 cells the
          // eighth match moves slot 26 to 8.
          if (GameCanvas.values [12 + GameCanvas.values [26]] != GameCanvas.values [25])
          {
            GameCanvas.recordResult (false);
            GameCanvas.nextState = 8;
          }
          else if (++GameCanvas.values [26] >= GameCanvas.values [2] * GameCanvas.values [1])
          {
            GameCanvas.recordResult (true);
            GameCanvas.nextState = 7;
          }
          else
          {
            GameCanvas.nextState = 5;
          }
          break;
        case 7:
        case 8:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 9;
          }
          break;
        case 9:
          // Slide out: the offset doubles each frame, 1, 2 up to 256, then is clamped to 208 and a
          // new puzzle is built.
          if (GameCanvas.values [24] >= 208)
          {
            GameCanvas.values [24] = 208;
            GameCanvas.nextState = 3;
          }
          else
          {
            GameCanvas.values [24] = GameCanvas.values [24] << 1;
          }
          break;
      }
    }
    if (phase == 2)
    {
      // d6 is half the tile height plus 2 and d7 half the grid height: tiles of 19 with 2 rows
      // give d6 = 11, d7 = 19, and d9 = ((93 - 11) >> 1) - 3 = 38.
      int d6 = GameCanvas.values [28] + 4 >> 1;
      int d7 = GameCanvas.values [28] * GameCanvas.values [1] >> 1;
      int d8 = 0;
      int d9 = (93 - d6 >> 1) - 3;
      // d10 is 1 in states 5 to 8, adding outlines around the source and copy grids.
      int d10 = GameCanvas.state != 5 && GameCanvas.state != 6 && GameCanvas.state != 7 && GameCanvas.state != 8 ? 0 : 1;
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [10]);
      GameCanvas.drawState ();
      if (GameCanvas.state == 2 || GameCanvas.state == 1 || GameCanvas.state == 0)
      {
        if (GameCanvas.state == 1)
        {
          GameCanvas.drawTimer ();
        }
        else
        {
          if (GameCanvas.state == 0)
          {
            GameCanvas.showMenu (false);
          }
          else
          {
            GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          }
        }
      }
      else
      {
        GameCanvas.graphics.setColor (GameCanvas.colorA);
        GameCanvas.graphics.fillRect (0, 114 - d6 - 9, 208, GameCanvas.values [28] + 4);
        int d11 = 0;
        // The source grid's top is 21 + d9 - d7 - 9, so 21 + 38 - 19 - 9 = 31 in the example, and
        // both grids are centered on x 104.
        int d12 = 21 + d9 - d7 - 9;
        int d13 = 104 - (GameCanvas.values [2] * GameCanvas.values [27] >> 1);
        if (d10 != 0)
        {
          GameCanvas.graphics.setColor (GameCanvas.colorA);
          GameCanvas.graphics.drawRect (d13 - 1, d12 - 1, GameCanvas.values [2] * GameCanvas.values [27] + 1, GameCanvas.values [1] * GameCanvas.values [28] + 1);
        }
        for (int d14 = 0; d14 < GameCanvas.values [1]; d14++)
        {
          int d15 = d13;
          // Rows slide in opposite directions: even rows start offset - 1 to the left and odd rows
          // to the right, so every row is in place when the offset is 1.
          int d16 = (d14 & 1) == 0 ? 1 - GameCanvas.values [24] : GameCanvas.values [24] - 1;
          for (int d17 = 0; d17 < GameCanvas.values [2]; d17++)
          {
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [6 + GameCanvas.values [12 + d11++]], d15 + d16, d12, 0, 0, 0);
            d15 += GameCanvas.values [27];
          }
          d12 += GameCanvas.values [28];
        }
        d12 = 114 - d6 + 2 - 9;
        // The palette row is centered with 2-pixel gaps: 5 kinds of width 19 span 95 + 8 = 103 and
        // start at 104 - 51 = 53; it slides left in states 3 and 4 and right in state 9.
        d13 = 104 - (GameCanvas.values [5] * GameCanvas.values [27] + (GameCanvas.values [5] - 1) * 2 >> 1);
        if (GameCanvas.state == 4 || GameCanvas.state == 3)
        {
          d13 += 1 - GameCanvas.values [24];
        }
        else if (GameCanvas.state == 9)
        {
          d13 += GameCanvas.values [24] - 1;
        }
        int d18 = d13;
        for (int d17 = 0; d17 < GameCanvas.values [5]; d17++)
        {
          // The cursor kind gets a highlight box and arrows above and below only while the board
          // is not sliding.
          if (d17 == GameCanvas.values [25] && GameCanvas.state != 9 && GameCanvas.state != 4)
          {
            GameCanvas.graphics.setColor (4124462);
            GameCanvas.graphics.fillRect (d18 - 2, d12 - 2, GameCanvas.values [27] + 4, GameCanvas.values [28] + 4);
            GameCanvas.drawArrow (GameCanvas.spritesA [5], 0, d18 + (GameCanvas.values [27] >> 1), d12 + GameCanvas.values [28] + 2 + 9, 0, -2, 8);
            GameCanvas.drawArrow (GameCanvas.spritesA [5], 1, d18 + (GameCanvas.values [27] >> 1), d12 - 2 - 9, 0, 2, 8);
          }
          GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [6 + d17], d18, d12, 0, 0, 0);
          d18 += GameCanvas.values [27] + 2;
        }
        if (GameCanvas.state != 9 && GameCanvas.state != 4)
        {
          GameCanvas.drawArrow (GameCanvas.spritesA [5], 2, 201, 105, -2, 0, 8);
          GameCanvas.drawArrow (GameCanvas.spritesA [5], 3, 7, 105, 2, 0, 8);
        }
        // The copy grid sits below the palette: finished cells show their tile, the current cell a
        // highlighted "?", and later cells a two-color checkerboard chosen by the parity of column
        // xor row.
        d12 = 114 + d6 + d9 - d7 - 9 + 5;
        d13 = 104 - (GameCanvas.values [2] * GameCanvas.values [27] >> 1);
        if (d10 != 0)
        {
          GameCanvas.graphics.setColor (GameCanvas.colorA);
          GameCanvas.graphics.drawRect (d13 - 1, d12 - 1, GameCanvas.values [2] * GameCanvas.values [27] + 1, GameCanvas.values [1] * GameCanvas.values [28] + 1);
        }
        for (int d19 = 0; d19 < GameCanvas.values [1]; d19++)
        {
          int d20 = d13;
          int d21 = (d19 & 1) == 0 ? 1 - GameCanvas.values [24] : GameCanvas.values [24] - 1;
          for (int d17 = 0; d17 < GameCanvas.values [2]; d17++)
          {
            if (d8 < GameCanvas.values [26])
            {
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [6 + GameCanvas.values [12 + d8]], d20 + d21, d12, 0, 0, 0);
            }
            else if (d8 == GameCanvas.values [26])
            {
              GameCanvas.graphics.setColor (4124462);
              GameCanvas.graphics.fillRect (d20 + d21, d12, GameCanvas.values [27], GameCanvas.values [28]);
              GameCanvas.spritesA [2].setFrame (0);
              GameCanvas.spritesA [2].drawString (GameCanvas.graphics, "?", d20 + (GameCanvas.values [27] >> 1) + d21, d12 + (GameCanvas.values [28] >> 1), 3);
            }
            else
            {
              if (((d17 ^ d19) & 1) != 0)
              {
                GameCanvas.graphics.setColor (14145495);
              }
              else
              {
                GameCanvas.graphics.setColor (12040119);
              }
              GameCanvas.graphics.fillRect (d20 + d21, d12, GameCanvas.values [27], GameCanvas.values [28]);
            }
            d8++;
            d20 += GameCanvas.values [27];
          }
          d12 += GameCanvas.values [28];
        }
        // The instruction text goes one tile height below the copy grid.
        d12 += GameCanvas.values [28];
        GameCanvas.spritesA [1].setFrame (1);
        GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [169], 104, d12 - 2, 33);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
      // In this stage the result drawing from finishStage comes after the HUD.
      if (GameCanvas.state == 7)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 8)
      {
        GameCanvas.finishStage (false);
      }
    }
  }



  /**
   * Builds an arithmetic line a op b = c from a difficulty-chosen generator, hides one of its four
   * parts, and offers four choices: the operator symbols when the operator is hidden, otherwise
   * four numbers with the hidden number's tens digit. The line slides in from the left, the choice
   * is taken in state 5, and it slides out to the right before the next puzzle.
   */
  public static final void runEquations (int phase)
  {
    if (phase == 0)
    {
      GameCanvas.values = new int[31];
      // Operator symbols indexed 0 to 3, matching the operator code in slots 6 and 11 and the
      // choice index when the operator is hidden.
      GameCanvas.texts = new String[4];
      GameCanvas.startLevel ();
      GameCanvas.values [15] = 0;
      // Slot 19 is the slide offset of the equation bar, starting fully out at 208.
      GameCanvas.values [19] = 208;
      GameCanvas.texts [0] = "+";
      GameCanvas.texts [1] = "-";
      GameCanvas.texts [2] = "*";
      GameCanvas.texts [3] = "/";
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [23] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [23] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [23] = (int)(GameCanvas.values [23] + GameCanvas.frameMillis);
          if (GameCanvas.values [23] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          // Power maps to bands 0 to 8 by power * 8 / 100; band 8, reached only at power 100,
          // matches no case below and keeps slots 29 and 30 from the previous puzzle.
          GameCanvas.values [16] = GameCanvas.power * 8 / 100;
          int type;
          // Each band picks a generator in slot 29 and a result range in slot 30; range -1 is used
          // only with generators 0, 1 and 6, which do not read lt or rt.
          switch (GameCanvas.values [16])
          {
            case 0:
              type = (GameCanvas.random.nextInt () & 2147483647) % 3;
              switch (type)
              {
                case 0:
                  GameCanvas.values [29] = 0;
                  GameCanvas.values [30] = -1;
                  break;
                case 1:
                  GameCanvas.values [29] = 6;
                  GameCanvas.values [30] = -1;
                  break;
                case 2:
                  GameCanvas.values [29] = 1;
                  GameCanvas.values [30] = -1;
                  break;
              }
              break;
            case 1:
              GameCanvas.values [29] = 2;
              GameCanvas.values [30] = 0;
              break;
            case 2:
              type = (GameCanvas.random.nextInt () & 2147483647) % 3;
              switch (type)
              {
                case 0:
                  GameCanvas.values [29] = 2;
                  GameCanvas.values [30] = 1;
                  break;
                case 1:
                  GameCanvas.values [29] = 3;
                  GameCanvas.values [30] = 0;
                  break;
                case 2:
                  GameCanvas.values [29] = 7;
                  GameCanvas.values [30] = 4;
                  break;
              }
              break;
            case 3:
              type = (GameCanvas.random.nextInt () & 2147483647) % 4;
              switch (type)
              {
                case 0:
                  GameCanvas.values [29] = 2;
                  GameCanvas.values [30] = 2;
                  break;
                case 1:
                  GameCanvas.values [29] = 3;
                  GameCanvas.values [30] = 1;
                  break;
                case 2:
                  GameCanvas.values [29] = 7;
                  GameCanvas.values [30] = 5;
                  break;
                case 3:
                  GameCanvas.values [29] = 4;
                  GameCanvas.values [30] = 0;
                  break;
              }
              break;
            case 4:
              type = (GameCanvas.random.nextInt () & 2147483647) % 4;
              switch (type)
              {
                case 0:
                  GameCanvas.values [29] = 2;
                  GameCanvas.values [30] = 3;
                  break;
                case 1:
                  GameCanvas.values [29] = 3;
                  GameCanvas.values [30] = 2;
                  break;
                case 2:
                  GameCanvas.values [29] = 4;
                  GameCanvas.values [30] = 1;
                  break;
                case 3:
                  GameCanvas.values [29] = 5;
                  GameCanvas.values [30] = 0;
                  break;
              }
              break;
            case 5:
              type = (GameCanvas.random.nextInt () & 2147483647) % 4;
              switch (type)
              {
                case 0:
                  GameCanvas.values [29] = 3;
                  GameCanvas.values [30] = 3;
                  break;
                case 1:
                  GameCanvas.values [29] = 4;
                  GameCanvas.values [30] = 2;
                  break;
                case 2:
                  GameCanvas.values [29] = 5;
                  GameCanvas.values [30] = 1;
                  break;
                case 3:
                  GameCanvas.values [29] = 8;
                  GameCanvas.values [30] = 6;
                  break;
              }
              break;
            case 6:
              type = (GameCanvas.random.nextInt () & 2147483647) % 3;
              switch (type)
              {
                case 0:
                  GameCanvas.values [29] = 4;
                  GameCanvas.values [30] = 3;
                  break;
                case 1:
                  GameCanvas.values [29] = 5;
                  GameCanvas.values [30] = 2;
                  break;
                case 2:
                  GameCanvas.values [29] = 8;
                  GameCanvas.values [30] = 7;
                  break;
              }
              break;
            case 7:
              type = (GameCanvas.random.nextInt () & 2147483647) % 2;
              switch (type)
              {
                case 0:
                  GameCanvas.values [29] = 5;
                  GameCanvas.values [30] = 3;
                  break;
                case 1:
                  GameCanvas.values [29] = 8;
                  GameCanvas.values [30] = 8;
                  break;
              }
              break;
          }
          int val1 = 0;
          int val2 = 0;
          int relStart = 0;
          int lt = -1;
          int rt = -1;
          // Result ranges: 0 to 3 are the decades 12 to 33, 34 to 55, 56 to 77 and 78 to 99, whose
          // upper bound the addition generators exclude; 4 and 5 are used with generator 7 and 6
          // to 8 with generator 8.
          switch (GameCanvas.values [30])
          {
            case 0:
              lt = 12;
              rt = 33;
              break;
            case 1:
              lt = 34;
              rt = 55;
              break;
            case 2:
              lt = 56;
              rt = 77;
              break;
            case 3:
              lt = 78;
              rt = 99;
              break;
            case 4:
              lt = 10;
              rt = 33;
              break;
            case 5:
              lt = 34;
              rt = 99;
              break;
            case 6:
              lt = 10;
              rt = 39;
              break;
            case 7:
              lt = 40;
              rt = 69;
              break;
            case 8:
              lt = 70;
              rt = 99;
              break;
          }
          switch (GameCanvas.values [29])
          {
            case 0:
            {
              // Generator 0 picks from 20 weighted small sums with val1 at most val2: rnd 0 to 7
              // gives 1 plus 1 to 8, 8 to 13 gives 2 plus 2 to 7, and so on, so sums stay at 9 or
              // less. rnd 10 gives 2 + 4 = 6.
              int rnd = (GameCanvas.random.nextInt () & 2147483647) % 20;
              if (rnd < 8)
              {
                val1 = 1;
                val2 = rnd + 1;
              }
              else if (rnd < 14)
              {
                val1 = 2;
                val2 = rnd - 8 + 2;
              }
              else if (rnd < 18)
              {
                val1 = 3;
                val2 = rnd - 14 + 3;
              }
              else
              {
                val1 = 4;
                val2 = rnd - 18 + 4;
              }
              relStart = val1 + val2;
              break;
            }
            case 1:
            {
              // Generator 1 pairs a large first value with a smaller second so the sum is from 10
              // to 18, a one-digit addition that carries: rnd2 0 gives 9 + 1 = 10 and rnd2 24
              // gives 5 + 5.
              int rnd2 = (GameCanvas.random.nextInt () & 2147483647) % 25;
              if (rnd2 < 9)
              {
                val1 = 9;
                val2 = rnd2 + 1;
              }
              else if (rnd2 < 16)
              {
                val1 = 8;
                val2 = rnd2 - 9 + 2;
              }
              else if (rnd2 < 21)
              {
                val1 = 7;
                val2 = rnd2 - 16 + 3;
              }
              else if (rnd2 < 24)
              {
                val1 = 6;
                val2 = rnd2 - 21 + 4;
              }
              else
              {
                val1 = 5;
                val2 = rnd2 - 24 + 5;
              }
              relStart = val1 + val2;
              break;
            }
            case 2:
            {
              // Generator 2 weights each result z in [lt, rt) by its units digit, then takes val2
              // = kr - cand from 1 to z % 10, so val1 = z - val2 adds without a carry. With lt 12,
              // z 12 has weight 2, and cand 0 gives 10 + 2; results ending in 0 get weight 0.
              int relCount = 0;
              for (int z = lt; z < rt; z++)
              {
                relCount += z % 10;
              }
              int cand = (GameCanvas.random.nextInt () & 2147483647) % relCount;
              int kr = 0;
              for (int z = lt; z < rt; z++)
              {
                kr += z % 10;
                if (cand >= kr)
                {
                  continue;
                }
                relStart = z;
                val2 = kr - cand;
                val1 = relStart - val2;
                break;
              }
              break;
            }
            case 3:
            {
              // Generator 3 weights z by 9 minus its units digit and skips results below 20; val2
              // = 10 - (kr - cand) runs from z % 10 + 1 to 9, so the addition carries. z 21 has
              // weight 8, and cand 0 gives 19 + 2.
              int relCount = 0;
              for (int z = lt; z < rt; z++)
              {
                int mk = 9 - z % 10;
                if (z - z % 10 > 10)
                {
                  relCount += mk;
                }
              }
              int cand = (GameCanvas.random.nextInt () & 2147483647) % relCount;
              int kr = 0;
              for (int z = lt; z < rt; z++)
              {
                int mk = 9 - z % 10;
                if (z - z % 10 > 10)
                {
                  kr += mk;
                }
                if (cand >= kr)
                {
                  continue;
                }
                relStart = z;
                val2 = 10 - (kr - cand);
                val1 = relStart - val2;
                break;
              }
              break;
            }
            case 4:
            {
              // Generator 4 starts at 20 or lt and weights z by the two-digit second values whose
              // units digit is at most z % 10 and that are at most half of z, so the addition does
              // not carry. z 25 has weight 3, giving 15 + 10, 14 + 11 or 13 + 12.
              int relCount = 0;
              int startY1 = 20 > lt ? 20 : lt;
              for (int z = startY1; z < rt; z++)
              {
                int half = z / 2;
                relCount += (z % 10 + 1) * (half / 10 - 1) + (z % 10 + 1 < half % 10 + 1 ? z % 10 + 1 : half % 10 + 1);
              }
              int cand = (GameCanvas.random.nextInt () & 2147483647) % relCount;
              int kr = 0;
              for (int z = startY1; z < rt; z++)
              {
                int half = z / 2;
                int units = z % 10 + 1;
                int weight = units * (half / 10 - 1) + (units < half % 10 + 1 ? units : half % 10 + 1);
                kr += weight;
                if (cand >= kr)
                {
                  continue;
                }
                relStart = z;
                int offset = cand - (kr - weight);
                val2 = (offset / units + 1) * 10 + offset % units;
                val1 = relStart - val2;
                break;
              }
              break;
            }
            case 5:
            {
              // Generator 5 is the carrying form: units digits from z % 10 + 1 to 9 and tens of at
              // least one, again capped near half of z. z 36 has weight 2: offset 0 gives val2 =
              // 10 + 0 + 7 = 17 and val1 19, and offset 1 gives 18 and 18.
              int relCount = 0;
              int startY2 = 20 > lt ? 20 : lt;
              for (int z = startY2; z < rt; z++)
              {
                int half = z / 2;
                relCount += (9 - z % 10) * (half / 10 - 1) + (0 > half % 10 - z % 10 ? 0 : half % 10 - z % 10);
              }
              int cand = (GameCanvas.random.nextInt () & 2147483647) % relCount;
              int kr = 0;
              for (int z = startY2; z < rt; z++)
              {
                int half = z / 2;
                int units = 9 - z % 10;
                int weight = units * (half / 10 - 1) + (0 > half % 10 - z % 10 ? 0 : half % 10 - z % 10);
                kr += weight;
                if (cand >= kr)
                {
                  continue;
                }
                relStart = z;
                int offset = cand - (kr - weight);
                val2 = (offset / units + 1) * 10 + offset % units + z % 10 + 1;
                val1 = relStart - val2;
                break;
              }
              break;
            }
            case 6:
              // Generator 6 makes small products: 0 or 1 times 1 to 9, or one of 2 by 2, 2 by 3, 2
              // by 4 and 3 by 3.
              switch ((GameCanvas.random.nextInt () & 2147483647) % 6)
              {
                case 0:
                  val1 = 0;
                  val2 = (GameCanvas.random.nextInt () & 2147483647) % 9 + 1;
                  break;
                case 1:
                  val1 = 1;
                  val2 = (GameCanvas.random.nextInt () & 2147483647) % 9 + 1;
                  break;
                case 2:
                  val1 = 2;
                  val2 = 2;
                  break;
                case 3:
                  val1 = 2;
                  val2 = 3;
                  break;
                case 4:
                  val1 = 2;
                  val2 = 4;
                  break;
                case 5:
                  val1 = 3;
                  val2 = 3;
                  break;
              }
              relStart = val1 * val2;
              break;
            case 7:
            {
              // Generator 7 counts factor pairs z by w with z at most w at most 9 and product from
              // lt to rt, starting z where lt / z drops to 9 and stopping once rt / z is not above
              // z. With lt 10 and rt 33, z 2 allows w 5 to 9 and z 3 allows 4 to 9.
              int relCount = 0;
              int firstFactor = 2;
              while (lt / firstFactor > 9)
              {
                firstFactor++;
              }
              for (int z = firstFactor; rt / z > z; z++)
              {
                int use = lt / z + (lt % z == 0 ? 0 : 1);
                int opIdx = z > use ? z : use;
                use = 9 < rt / z ? 9 : rt / z;
                relCount += use - opIdx + 1;
              }
              int cand = (GameCanvas.random.nextInt () & 2147483647) % relCount;
              int kr = 0;
              firstFactor = 2;
              while (lt / firstFactor > 9)
              {
                firstFactor++;
              }
              for (int z = firstFactor; rt / z > z; z++)
              {
                int use = lt / z + (lt % z == 0 ? 0 : 1);
                int opIdx = z > use ? z : use;
                use = 9 < rt / z ? 9 : rt / z;
                int span = use - opIdx + 1;
                kr += span;
                if (cand >= kr)
                {
                  continue;
                }
                val1 = z;
                val2 = opIdx + (cand - (kr - span));
                relStart = val1 * val2;
                break;
              }
              break;
            }
            case 8:
            {
              // Generator 8 pairs a one-digit z from 2 with a second value of at least 10 and at
              // least the ceiling of lt / z, up to rt / z, while rt / z is above 9. With lt 10 and
              // rt 39, z 2 gives 10 to 19, z 3 gives 10 to 13, and z 4 stops the loop.
              int relCount = 0;
              for (int z = 2; rt / z > 9; z++)
              {
                int use = lt / z + (lt % z == 0 ? 0 : 1);
                int opIdx2 = 10 > use ? 10 : use;
                relCount += rt / z - opIdx2 + 1;
              }
              int cand = (GameCanvas.random.nextInt () & 2147483647) % relCount;
              int kr = 0;
              for (int z = 2; rt / z > 9; z++)
              {
                int use = lt / z + (lt % z == 0 ? 0 : 1);
                int opIdx2 = 10 > use ? 10 : use;
                use = rt / z;
                int span = use - opIdx2 + 1;
                kr += span;
                if (cand >= kr)
                {
                  continue;
                }
                val1 = z;
                val2 = opIdx2 + (cand - (kr - span));
                relStart = val1 * val2;
                break;
              }
              break;
            }
          }
          // Generators 0 to 5 make addition lines: code 0 shows a + b = sum and code 1 shows sum -
          // a = b; generators 6 to 8 do the same with codes 2 and 3 for * and /. Operand order is
          // flipped at random.
          if (GameCanvas.values [29] <= 5)
          {
            if ((GameCanvas.random.nextInt () & 2147483647) % 2 == 0)
            {
              GameCanvas.values [6] = 0;
              GameCanvas.values [8] = relStart;
              if ((GameCanvas.random.nextInt () & 2147483647) % 2 == 0)
              {
                GameCanvas.values [5] = val1;
                GameCanvas.values [7] = val2;
              }
              else
              {
                GameCanvas.values [5] = val2;
                GameCanvas.values [7] = val1;
              }
            }
            else
            {
              GameCanvas.values [6] = 1;
              GameCanvas.values [5] = relStart;
              if ((GameCanvas.random.nextInt () & 2147483647) % 2 == 0)
              {
                GameCanvas.values [7] = val1;
                GameCanvas.values [8] = val2;
              }
              else
              {
                GameCanvas.values [7] = val2;
                GameCanvas.values [8] = val1;
              }
            }
          }
          else
          {
            if ((GameCanvas.random.nextInt () & 2147483647) % 2 == 0)
            {
              GameCanvas.values [6] = 2;
              GameCanvas.values [8] = relStart;
              if ((GameCanvas.random.nextInt () & 2147483647) % 2 == 0)
              {
                GameCanvas.values [5] = val1;
                GameCanvas.values [7] = val2;
              }
              else
              {
                GameCanvas.values [5] = val2;
                GameCanvas.values [7] = val1;
              }
            }
            else
            {
              GameCanvas.values [6] = 3;
              GameCanvas.values [5] = relStart;
              if ((GameCanvas.random.nextInt () & 2147483647) % 2 == 0)
              {
                GameCanvas.values [7] = val1;
                GameCanvas.values [8] = val2;
              }
              else
              {
                GameCanvas.values [7] = val2;
                GameCanvas.values [8] = val1;
              }
              // For division a zero in the divisor slot trades places with the quotient, so 0 from
              // 0 times 7 shows 0 / 7 = 0.
              if (GameCanvas.values [7] == 0)
              {
                int h7 = GameCanvas.values [8];
                GameCanvas.values [8] = GameCanvas.values [7];
                GameCanvas.values [7] = h7;
              }
            }
          }
          // Slot 9 picks the hidden part: 0 first value, 1 operator, 2 second value, 3 result.
          // These branches keep the operator shown when the result is 0, when the second value is
          // 1, and for 2 and 2 under + or * or 4 and 2 under - or /, where 2 + 2 = 4 also reads
          // true as 2 * 2 = 4.
          if (GameCanvas.values [8] == 0)
          {
            if ((GameCanvas.random.nextInt () & 2147483647) % 2 == 0)
            {
              // With a zero result, half the time a number is hidden: the first value when it is
              // 0, otherwise the second; the other half hides the result.
              GameCanvas.values [9] = GameCanvas.values [5] == 0 ? 0 : 2;
            }
            else
            {
              GameCanvas.values [9] = 3;
            }
          }
          else if (GameCanvas.values [7] == 1)
          {
            switch ((GameCanvas.random.nextInt () & 2147483647) % 3)
            {
              case 0:
                GameCanvas.values [9] = 0;
                break;
              case 1:
                GameCanvas.values [9] = 2;
                break;
              case 2:
                GameCanvas.values [9] = 3;
                break;
            }
          }
          else if (GameCanvas.values [5] == 2 && GameCanvas.values [7] == 2 && (GameCanvas.values [6] == 0 || GameCanvas.values [6] == 2))
          {
            switch ((GameCanvas.random.nextInt () & 2147483647) % 3)
            {
              case 0:
                GameCanvas.values [9] = 0;
                break;
              case 1:
                GameCanvas.values [9] = 2;
                break;
              case 2:
                GameCanvas.values [9] = 3;
                break;
            }
          }
          else if (GameCanvas.values [5] == 4 && GameCanvas.values [7] == 2 && (GameCanvas.values [6] == 1 || GameCanvas.values [6] == 3))
          {
            switch ((GameCanvas.random.nextInt () & 2147483647) % 3)
            {
              case 0:
                GameCanvas.values [9] = 0;
                break;
              case 1:
                GameCanvas.values [9] = 2;
                break;
              case 2:
                GameCanvas.values [9] = 3;
                break;
            }
          }
          else
          {
            // Any other line may hide any of the four parts, operator included.
            GameCanvas.values [9] = (GameCanvas.random.nextInt () & 65535) % 4;
          }
          // Copies the line into slots 10 to 14 for drawing, so slot 10 + k is part k and slot 14
          // the hidden part.
          GameCanvas.values [10] = GameCanvas.values [5];
          GameCanvas.values [11] = GameCanvas.values [6];
          GameCanvas.values [12] = GameCanvas.values [7];
          GameCanvas.values [13] = GameCanvas.values [8];
          GameCanvas.values [14] = GameCanvas.values [9];
          // A hidden operator uses its own code as the answer index, matching the four symbol
          // choices. A hidden number gets four choices with the same tens digit and units shifted
          // by 0, 1-3, 4-6 and 7-9 modulo 10, which keeps them different: answer 27 with shifts 2,
          // 5, 8 gives 29, 22 and 25.
          if (GameCanvas.values [14] == 1)
          {
            GameCanvas.values [28] = GameCanvas.values [11];
          }
          else
          {
            GameCanvas.values [28] = GameCanvas.randRange (0, 3);
            GameCanvas.values [24 + GameCanvas.values [28]] = GameCanvas.values [10 + GameCanvas.values [14]];
            int tt = GameCanvas.values [24 + GameCanvas.values [28]] / 10;
            int ttx = GameCanvas.values [24 + GameCanvas.values [28]] % 10;
            GameCanvas.values [24 + (GameCanvas.values [28] + 1) % 4] = 10 * tt + (ttx + GameCanvas.randRange (1, 3)) % 10;
            GameCanvas.values [24 + (GameCanvas.values [28] + 2) % 4] = 10 * tt + (ttx + GameCanvas.randRange (4, 6)) % 10;
            GameCanvas.values [24 + (GameCanvas.values [28] + 3) % 4] = 10 * tt + (ttx + GameCanvas.randRange (7, 9)) % 10;
          }
          GameCanvas.values [19] = 208;
          GameCanvas.nextState = 4;
          break;
        }
        case 4:
          // Slide in at 52 pixels per frame: 208, 156, 104, 52, 0, then the choice state starts.
          GameCanvas.values [19] -= 52;
          if (GameCanvas.values [19] <= 0)
          {
            GameCanvas.targetTick = 0;
            GameCanvas.menuIndex = -1;
            GameCanvas.nextState = 5;
          }
          break;
        case 5:
          GameCanvas.moveCursor (0, 4);
          if ((GameCanvas.keysHeld & 262176) == 0)
          {
            break;
          }
          if (GameCanvas.checkAnswer (GameCanvas.values [28]))
          {
            GameCanvas.nextState = 6;
          }
          else
          {
            GameCanvas.nextState = 7;
          }
          break;
        case 6:
        case 7:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 8;
          }
          break;
        case 8:
          // Slide out: the offset is 0 after sliding in, so it is bumped to 1 and then multiplied
          // by four each frame, 4, 16, 64, 256, before being clamped to 208.
          if (GameCanvas.values [19] >= 208)
          {
            GameCanvas.values [19] = 208;
            GameCanvas.nextState = 3;
          }
          else
          {
            GameCanvas.values [19] = GameCanvas.values [19] << 2;
            if (GameCanvas.values [19] == 0)
            {
              GameCanvas.values [19] = 1;
            }
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [4]);
      GameCanvas.drawState ();
      GameCanvas.spritesA [2].setFrame (3);
      if (GameCanvas.state == 2 || GameCanvas.state == 1 || GameCanvas.state == 0)
      {
        if (GameCanvas.state == 1)
        {
          GameCanvas.drawTimer ();
        }
        else
        {
          if (GameCanvas.state == 0)
          {
            GameCanvas.showMenu (false);
          }
          else if (GameCanvas.state == 2)
          {
            GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          }
        }
      }
      else
      {
        // Bar x: in state 4 it comes in from the left as the negated offset, in states 5 to 7 the
        // offset is 0, and in state 8 it leaves to the right; in state 3 it sits off screen at
        // 208.
        int pos = GameCanvas.values [19];
        if (GameCanvas.state == 4)
        {
          pos = -GameCanvas.values [19];
        }
        GameCanvas.graphics.setColor (GameCanvas.colorB);
        GameCanvas.graphics.fillRect (pos, 48, 208, 44);
        GameCanvas.graphics.setColor (16777215);
        GameCanvas.graphics.fillRect (pos, 48, 208, 1);
        GameCanvas.graphics.fillRect (pos, 91, 208, 1);
        // Parts are 32 pixels apart from x 40: first value 40, operator 72, second value 104, "="
        // 136, result 168, so hidden part 3 maps to position 4; a dark box covers the hidden part
        // before "?" or the answer is drawn on it.
        int temp = 32 * (GameCanvas.values [14] == 3 ? GameCanvas.values [14] + 1 : GameCanvas.values [14]);
        GameCanvas.spritesA [2].drawNumber (GameCanvas.graphics, GameCanvas.values [10], pos + 40, 62, 17);
        GameCanvas.spritesA [2].drawString (GameCanvas.graphics, GameCanvas.texts [GameCanvas.values [11]], pos + 72, 62, 17);
        GameCanvas.spritesA [2].drawNumber (GameCanvas.graphics, GameCanvas.values [12], pos + 104, 62, 17);
        GameCanvas.spritesA [2].drawString (GameCanvas.graphics, "=", pos + 136, 62, 17);
        GameCanvas.spritesA [2].drawNumber (GameCanvas.graphics, GameCanvas.values [13], pos + 168, 62, 17);
        GameCanvas.graphics.setColor (3684408);
        GameCanvas.graphics.fillRect (temp + pos + 40 - 16, 60, 32, 21);
        int temp3 = 40 + temp + pos;
        // The result states replace "?" with the correct symbol or number from the answer slot.
        if (GameCanvas.state == 6 || GameCanvas.state == 7 || GameCanvas.state == 8)
        {
          if (GameCanvas.values [14] == 1)
          {
            GameCanvas.spritesA [2].drawString (GameCanvas.graphics, GameCanvas.texts [0 + GameCanvas.values [28]], temp3, 62, 17);
          }
          else
          {
            GameCanvas.spritesA [2].drawNumber (GameCanvas.graphics, GameCanvas.values [24 + GameCanvas.values [28]], temp3, 62, 17);
          }
        }
        else
        {
          GameCanvas.spritesA [2].drawString (GameCanvas.graphics, "?", temp3, 62, 17);
        }
        // In states 5 to 7 four choice boxes 41 pixels wide start at x 22, with centers at 42 + 41
        // * index; the selected box is filled dark with arrows above and below it.
        if (GameCanvas.state >= 5 && GameCanvas.state <= 7)
        {
          GameCanvas.graphics.setColor (GameCanvas.colorB);
          GameCanvas.graphics.fillRect (0, 124, 208, 41);
          GameCanvas.graphics.setColor (3684408);
          GameCanvas.graphics.drawLine (0, 123, 208, 123);
          GameCanvas.graphics.drawLine (0, 165, 208, 165);
          GameCanvas.graphics.fillRect (22 + 41 * GameCanvas.menuIndex, 124, 41, 41);
          GameCanvas.drawArrow (GameCanvas.spritesA [5], 0, 22 + 41 * GameCanvas.menuIndex + 20, 176, 0, 1, 4);
          GameCanvas.drawArrow (GameCanvas.spritesA [5], 1, 22 + 41 * GameCanvas.menuIndex + 20, 113, 0, -1, 4);
          GameCanvas.spritesA [2].setFrame (3);
          if (GameCanvas.values [14] == 1)
          {
            for (int z = 0; z < 4; z++)
            {
              GameCanvas.spritesA [2].drawString (GameCanvas.graphics, GameCanvas.texts [0 + z], 42 + z * 41, 136, 17);
            }
          }
          else
          {
            for (int z = 0; z < 4; z++)
            {
              GameCanvas.spritesA [2].drawNumber (GameCanvas.graphics, GameCanvas.values [24 + z], 42 + z * 41, 136, 17);
            }
          }
          GameCanvas.spritesA [1].setFrame (1);
          GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [156], 104, 179, 1);
        }
      }
      if (GameCanvas.state == 6)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 7)
      {
        GameCanvas.finishStage (false);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
    }
  }



  /**
   * Loads a table of 64-bit puzzle words, picks one by difficulty band and shows its beams of
   * weights with a row of 2 to 5 pieces; the player moves a cursor over the pieces and confirms,
   * succeeding on the piece given rank 0. The word's low bits give the beam count, bits 59 and 60
   * the piece count, and 19-bit steps hold each beam.
   */
  public static final void runBalance (int phase)
  {
    if (phase == 0)
    {
      GameCanvas.values = new int[60];
      GameCanvas.times = new long[100];
      // State 3 redraws the entry index while it equals slot 59; -1 is set here, which no index
      // matches.
      GameCanvas.values [59] = -1;
      GameCanvas.startLevel ();
      // Resource layout: 2 header bytes are skipped, eight big-endian 16-bit values shifted right
      // by 3 become band starts in slots 21 to 28 with slot 20 at 0, then slot 28 entries of 8
      // big-endian bytes each follow. Bytes 0x00 and 0x50 give 80 >> 3 = 10.
      byte[] bytes = GameCanvas.readResource (40, true);
      int pos = 2;
      GameCanvas.values [20] = 0;
      for (int i = 0; i < 8; i++)
      {
        GameCanvas.values [20 + i + 1] = ((bytes [pos] & 255) << 8) + (bytes [pos + 1] & 255) >> 3;
        pos += 2;
      }
      // Slot 28 is both the last band bound and the entry count, so it must stay within the 100
      // entries of times.
      for (int i = 0; i < GameCanvas.values [28]; i++)
      {
        GameCanvas.times [i] = 0L;
        for (int i2 = 0; i2 < 8; i2++)
        {
          GameCanvas.times [i] <<= 8;
          GameCanvas.times [i] += bytes [pos] & 255;
          pos++;
        }
      }
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [57] = 0;
      GameCanvas.values [58] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [58] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [58] = (int)(GameCanvas.values [58] + GameCanvas.frameMillis);
          if (GameCanvas.values [58] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          int val;
          byte pwr = GameCanvas.power;
          // Power bands 0-5, 6-11, 12-24, 25-39, 40-54, 55-71, 72-89 and 90 up map to val 0 to 7;
          // the entry is drawn from slot 20 + val up to, not including, slot 21 + val. Power 30
          // gives val 3, drawing from the range between slots 23 and 24.
          if (pwr < 6)
          {
            val = 0;
          }
          else if (pwr < 12)
          {
            val = 1;
          }
          else if (pwr < 25)
          {
            val = 2;
          }
          else if (pwr < 40)
          {
            val = 3;
          }
          else if (pwr < 55)
          {
            val = 4;
          }
          else if (pwr < 72)
          {
            val = 5;
          }
          else if (pwr < 90)
          {
            val = 6;
          }
          else
          {
            val = 7;
          }
          // Slot 1 picks one of five frame groups; piece frames add slot 1 * 4.
          GameCanvas.values [1] = (GameCanvas.random.nextInt () & 65535) % 5;
          do
          {
            GameCanvas.values [4] = (GameCanvas.random.nextInt () & 65535) % (GameCanvas.values [20 + val + 1] - GameCanvas.values [20 + val]) + GameCanvas.values [20 + val];
          }
          while (GameCanvas.values [4] == GameCanvas.values [59]);
          // Bits 59 and 60 of the entry give the piece count minus two, so 2 to 5 pieces.
          GameCanvas.values [6] = (int)(((GameCanvas.times [GameCanvas.values [4]] & 0x1800000000000000L) >> 59) + 2L);
          // Slots 7 to 10 map a screen position to a piece rank and 12 to 15 a rank to a frame; -1
          // marks a free place for the rejection loops below.
          for (int i = 0; i < 4; i++)
          {
            GameCanvas.values [7 + i] = -1;
            GameCanvas.values [12 + i] = -1;
          }
          // Rank i goes to a random free position, retrying until one is free; the position that
          // receives rank 0 is stored in slot 5 as the answer.
          for (int i = 0; i < GameCanvas.values [6]; i++)
          {
            do
            {
              GameCanvas.values [11] = (GameCanvas.random.nextInt () & 65535) % GameCanvas.values [6];
            } while (GameCanvas.values [7 + GameCanvas.values [11]] >= 0);
            if (i == 0)
            {
              GameCanvas.values [5] = GameCanvas.values [11];
            }
            GameCanvas.values [7 + GameCanvas.values [11]] = i;
          }
          // The four frames are permuted the same way; the first draw into slot 11 is replaced
          // inside the loop.
          GameCanvas.values [11] = (GameCanvas.random.nextInt () & 65535) % 4;
          for (int i = 0; i < 4; i++)
          {
            do
            {
              GameCanvas.values [11] = (GameCanvas.random.nextInt () & 65535) % 4;
            } while (GameCanvas.values [12 + GameCanvas.values [11]] >= 0);
            GameCanvas.values [12 + GameCanvas.values [11]] = i;
          }
          // Bits 0 and 1 of the entry give the beam count, 0 to 3.
          GameCanvas.values [2] = (int)(GameCanvas.times [GameCanvas.values [4]] & 3L);
          for (int i = 0; i < 3; i++)
          {
            GameCanvas.values [30 + i] = -1;
          }
          // Slots 30 to 32 shuffle which bit field each beam reads, and slots 33 to 35 give each
          // beam a random mirror sign.
          for (int i = 0; i < GameCanvas.values [2]; i++)
          {
            do
            {
              GameCanvas.values [45] = (GameCanvas.random.nextInt () & 65535) % GameCanvas.values [2];
            } while (GameCanvas.values [30 + GameCanvas.values [45]] != -1);
            GameCanvas.values [30 + GameCanvas.values [45]] = i;
          }
          for (int i = 0; i < 3; i++)
          {
            GameCanvas.values [33 + i] = (GameCanvas.random.nextInt () & 65535) % 2;
          }
          // The cursor starts on position 1, whose piece is animated with setAnimation using its
          // frame plus the group offset.
          GameCanvas.values [17] = 1;
          GameCanvas.sprites [0].setAnimation (GameCanvas.values [12 + GameCanvas.values [7 + GameCanvas.values [17]]] + GameCanvas.values [1] * 4, true);
          GameCanvas.targetTick = 0;
          GameCanvas.nextState = 4;
          break;
        }
        case 4:
        {
          int act = -1;
          // Two masks move the cursor with wraparound over the slot 6 pieces and restart the
          // animation on the new piece; confirm succeeds only on the position holding rank 0.
          if ((GameCanvas.keysHeld & 32784) != 0)
          {
            act = 11;
            if (--GameCanvas.values [17] < 0)
            {
              GameCanvas.values [17] = GameCanvas.values [6] - 1;
            }
            GameCanvas.sprites [0].setAnimation (GameCanvas.values [12 + GameCanvas.values [7 + GameCanvas.values [17]]] + GameCanvas.values [1] * 4, true);
          }
          else if ((GameCanvas.keysHeld & 65600) != 0)
          {
            act = 11;
            if (++GameCanvas.values [17] >= GameCanvas.values [6])
            {
              GameCanvas.values [17] = 0;
            }
            GameCanvas.sprites [0].setAnimation (GameCanvas.values [12 + GameCanvas.values [7 + GameCanvas.values [17]]] + GameCanvas.values [1] * 4, true);
          }
          else if ((GameCanvas.keysHeld & 262176) != 0)
          {
            act = -1;
            if (GameCanvas.values [17] == GameCanvas.values [5])
            {
              GameCanvas.nextState = 5;
              GameCanvas.recordResult (true);
            }
            else
            {
              GameCanvas.nextState = 6;
              GameCanvas.recordResult (false);
            }
          }
          else if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0)
          {
            act = 12;
          }
          // As in the other stages, setPrompt gets 12 only when another key was held, more than 15
          // seconds remain and actionKind is 0.
          if (GameCanvas.stateTimeLimit - GameCanvas.stateElapsed / 1000 > 15 && act == 12 && GameCanvas.actionKind == 0)
          {
            GameCanvas.setPrompt (act);
          }
          break;
        }
        case 5:
        case 6:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 3;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [0]);
      GameCanvas.drawState ();
      switch (GameCanvas.state)
      {
        case 0:
          GameCanvas.showMenu (false);
          break;
        case 1:
          GameCanvas.drawTimer ();
          break;
        case 2:
          GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          break;
        case 4:
        case 5:
        case 6:
          // Background band with a darker strip at y 171 where the piece row is drawn.
          GameCanvas.graphics.setColor (14020351);
          GameCanvas.graphics.fillRect (0, 162, 208, 38);
          GameCanvas.graphics.setColor (6858447);
          GameCanvas.graphics.fillRect (0, 171, 208, 20);
          GameCanvas.spritesA [1].setFrame (1);
          GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [174], 104, 152, 1);
          for (int h3 = 0; h3 < GameCanvas.values [2]; h3++)
          {
            // A beam's field is 21 bits from bit 2 + 19 * its shuffled index, so index 1 reads
            // bits 21 to 41; bit 9 of the field marks a tilt.
            GameCanvas.values [46] = (int)(GameCanvas.times [GameCanvas.values [4]] >> (GameCanvas.values [30 + h3] * 19 + 2) & 0x1fffffL);
            GameCanvas.values [47] = (GameCanvas.values [46] >> 9) & 1;
            GameCanvas.values [48] = GameCanvas.values [33 + h3] > 0 ? -1 : 1;
            // Beam x: one beam sits at 104; two sit at 52 and 156; three put the first at 104, the
            // second at 52 and the last at 156.
            if (h3 == 0 && GameCanvas.values [2] != 2)
            {
              GameCanvas.values [49] = 104;
            }
            else if (GameCanvas.values [2] - h3 == 1)
            {
              GameCanvas.values [49] = 156;
            }
            else
            {
              GameCanvas.values [49] = 52;
            }
            // Beam y is 104 for one or two beams; with three, the first is at 79 and the others at
            // 139.
            if (GameCanvas.values [2] < 3)
            {
              GameCanvas.values [50] = 104;
            }
            else if (h3 == 0)
            {
              GameCanvas.values [50] = 79;
            }
            else
            {
              GameCanvas.values [50] = 139;
            }
            // The beam frame is 21, or 21 plus or minus one when the tilt bit is set, with the
            // sign from the beam's mirror flag.
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 21 + GameCanvas.values [47] * GameCanvas.values [48], GameCanvas.values [49], GameCanvas.values [50], 0, 0, 0);
            // Counts the non-zero 3-bit groups at bits 16, 13 and 10 for the left pan; slots 53 to
            // 55 hold the count and position read with the shared array when drawBitBlock is
            // called with 16.
            GameCanvas.values [53] = 0;
            for (int h5 = 0; h5 < 9; h5 += 3)
            {
              if ((GameCanvas.values [46] >> (16 - h5) & 7) > 0)
              {
                GameCanvas.values [53]++;
              }
            }
            // The left pan sits 21 pixels from the beam on the mirrored side, raised 10 pixels
            // when tilted and 16 when level.
            GameCanvas.values [54] = GameCanvas.values [49] - 21 * GameCanvas.values [48];
            if (GameCanvas.values [47] > 0)
            {
              GameCanvas.values [55] = GameCanvas.values [50] - 10;
            }
            else
            {
              GameCanvas.values [55] = GameCanvas.values [50] - 16;
            }
            GameCanvas.drawBitBlock (16);
            GameCanvas.values [53] = 0;
            for (int h5 = 0; h5 < 9; h5 += 3)
            {
              if ((GameCanvas.values [46] >> (6 - h5) & 7) > 0)
              {
                GameCanvas.values [53]++;
              }
            }
            // The right pan uses bits 6, 3 and 0 and sits 21 pixels the other way, raised 22 when
            // tilted and 16 when level.
            GameCanvas.values [54] = GameCanvas.values [49] + 21 * GameCanvas.values [48];
            if (GameCanvas.values [47] > 0)
            {
              GameCanvas.values [55] = GameCanvas.values [50] - 22;
            }
            else
            {
              GameCanvas.values [55] = GameCanvas.values [50] - 16;
            }
            GameCanvas.drawBitBlock (6);
          }
          // The piece row is centered: start x is 104 - count * 25 / 2, so 4 pieces start at 54
          // and step 25.
          GameCanvas.values [16] = 104 - GameCanvas.values [6] * 25 / 2;
          for (int h4 = 0; h4 < GameCanvas.values [6]; h4++)
          {
            if (h4 == GameCanvas.values [17])
            {
              GameCanvas.graphics.setColor (11004415);
              GameCanvas.graphics.fillRect (GameCanvas.values [16] - 2, 171, 24, 20);
              GameCanvas.sprites [0].paintAnimation (GameCanvas.graphics, GameCanvas.values [16], 173, 0, 0, 0);
              GameCanvas.drawArrow (GameCanvas.spritesA [5], 0, GameCanvas.values [16] + 10, 200, 0, -1, 4);
              GameCanvas.drawArrow (GameCanvas.spritesA [5], 1, GameCanvas.values [16] + 10, 162, 0, 1, 4);
            }
            else
            {
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [12 + GameCanvas.values [7 + h4]] + GameCanvas.values [1] * 4, GameCanvas.values [16], 173, 0, 0, 0);
            }
            GameCanvas.values [16] += 25;
          }
          break;
      }
      if (GameCanvas.state == 5)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 6)
      {
        GameCanvas.finishStage (false);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
    }
  }



  /**
   * Scatters four groups of tiles with different counts over bands of an 8 by 8 grid, and has the
   * player press one of four keys per group from the fewest tiles to the most; a wrong key ends
   * the round. Each correct press hides that group, a key flashes briefly when pressed, and the
   * board slides in and out by halving and doubling an offset.
   */
  public static final void runFewestToMost (int phase)
  {
    if (phase == 0)
    {
      // Slot map: 3 to 6 key flash timers, 7 and 8 the key sprite center, 11 to 14 grid origin and
      // pitch, 26 groups answered, 30 slide offset, 40 to 43 tile counts, 68 to 71 groups from
      // fewest to most, 72 on the tile cells, 15 per group, 132 to 195 cell owners, 196 to 199
      // pressed flags, 200 the power.
      GameCanvas.values = new int[201];
      GameCanvas.times = new long[7];
      GameCanvas.startLevel ();
      GameCanvas.values [1] = 0;
      GameCanvas.values [30] = 208;
      GameCanvas.values [5] = 0;
      GameCanvas.values [4] = 19;
      GameCanvas.values [7] = 104;
      // The key sprite center is x 104 and y (208 - 19) / 2 + 19 = 113; with a 20-pixel pitch the
      // grid origin is 104 - 80 + 1 = 25 and 113 - 80 + 1 = 34, centering 8 by 8 cells on it.
      GameCanvas.values [6] = 208 - GameCanvas.values [4];
      GameCanvas.values [8] = GameCanvas.values [6] / 2 + GameCanvas.values [4];
      GameCanvas.values [2] = 19;
      GameCanvas.values [3] = 19;
      GameCanvas.values [13] = GameCanvas.values [2] + 1;
      GameCanvas.values [14] = GameCanvas.values [3] + 1;
      GameCanvas.values [11] = GameCanvas.values [7] - GameCanvas.values [13] * 4 + 1;
      GameCanvas.values [12] = GameCanvas.values [8] - GameCanvas.values [14] * 4 + 1;
      // times[1] holds the last clock reading so each update can measure the frame gap into
      // times[2].
      GameCanvas.times [1] = System.currentTimeMillis ();
      // Slots 3 to 6 have already fed the layout above and are zeroed here for use as key flash
      // timers.
      for (int z = 0; z < 4; z++)
      {
        GameCanvas.values [3 + z] = 0;
      }
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [36] = 0;
      GameCanvas.values [37] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [37] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      // Frame gap in milliseconds from the system clock, used in phase 2 to count down key
      // flashes.
      GameCanvas.times [0] = GameCanvas.times [1];
      GameCanvas.times [1] = System.currentTimeMillis ();
      GameCanvas.times [2] = GameCanvas.times [1] - GameCanvas.times [0];
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [37] = (int)(GameCanvas.values [37] + GameCanvas.frameMillis);
          if (GameCanvas.values [37] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          // Maps power onto fewestToMostLevels rows 0 to 30. fewestToMostLevels needs 31 entries for power up to 100.
          int power = GameCanvas.power * 30 / 100;
          // Slot 200 keeps the raw power for choosing tile frames in phase 2.
          GameCanvas.values [200] = GameCanvas.power;
          GameCanvas.values [26] = 0;
          // All 64 cells start unowned at -1, and the four pressed flags are cleared.
          for (int z = 0; z < 64; z++)
          {
            GameCanvas.values [132 + z] = -1;
          }
          for (int z = 0; z < 4; z++)
          {
            GameCanvas.values [196 + z] = 0;
          }
          // The entry packs the smallest count in bits 4 to 7, into slot 28, and in bits 0 to 3
          // how many following counts rise by one, into slot 32.
          short temp1 = GameCanvas.fewestToMostLevels [power];
          GameCanvas.values [28] = (temp1 >> 4) & 15;
          GameCanvas.values [32] = temp1 & 15;
          int tem0 = 0;
          // tem1 is a spare budget keeping the largest count at 15 or less, the room each group
          // has from slot 72. Steps of the first kind add exactly 1, since a modulo of 1 yields 0;
          // the rest add 3 plus a random share. Smallest 2 with slot 32 at 1 gives budget 6 and
          // counts 2, 3, 6 + r1 and 9 + r1 + r2 with r1 + r2 at most 5.
          int tem1 = 15 - (GameCanvas.values [28] + (GameCanvas.values [32] - tem0) * 1 + (3 - GameCanvas.values [32]) * 3);
          int tem2 = 0;
          GameCanvas.values [40 + tem2++] = GameCanvas.values [28];
          for (int z = 0; z < GameCanvas.values [32]; z++)
          {
            int tem5 = 0;
            if (tem1 > 0)
            {
              int tem6 = tem1 < 1 ? tem1 : 1;
              tem5 = (GameCanvas.random.nextInt () & 2147483647) % (tem6 - tem0) + tem0;
              tem1 -= tem5;
            }
            GameCanvas.values [40 + tem2] = GameCanvas.values [40 + tem2 - 1] + 1 + tem5;
            tem2++;
          }
          for (int z = 0; z < 3 - GameCanvas.values [32]; z++)
          {
            int tem5 = 0;
            if (tem1 > 0)
            {
              int tem6 = tem1 < 9 ? tem1 : 9;
              tem5 = (GameCanvas.random.nextInt () & 2147483647) % (tem6 - tem0) + tem0;
              tem1 -= tem5;
            }
            GameCanvas.values [40 + tem2] = GameCanvas.values [40 + tem2 - 1] + 3 + tem5;
            tem2++;
          }
          // Each count swaps with a random group, shuffling which group gets which count.
          for (int z = 0; z < 4; z++)
          {
            GameCanvas.values [19] = GameCanvas.values [40 + z];
            GameCanvas.values [18] = (GameCanvas.random.nextInt () & 2147483647) % 4 + tem0;
            GameCanvas.values [40 + z] = GameCanvas.values [40 + GameCanvas.values [18]];
            GameCanvas.values [40 + GameCanvas.values [18]] = GameCanvas.values [19];
          }
          // Repeated minimum search: each pass finds the smallest count above the last one chosen,
          // so slots 68 to 71 list groups from fewest to most; the counts are distinct because
          // each rises by at least 1.
          GameCanvas.values [33] = 15;
          GameCanvas.values [34] = 0;
          for (int z2 = 0; z2 < 4; z2++)
          {
            for (int z = 0; z < 4; z++)
            {
              if (GameCanvas.values [40 + z] <= GameCanvas.values [33] && GameCanvas.values [40 + z] > GameCanvas.values [34])
              {
                GameCanvas.values [33] = GameCanvas.values [40 + z];
                GameCanvas.values [18] = z;
              }
            }
            GameCanvas.values [68 + z2] = GameCanvas.values [18];
            GameCanvas.values [34] = GameCanvas.values [33];
            GameCanvas.values [33] = 15;
          }
          // Each group first tries up to two of its band's six middle cells, 9 to 14, then fills
          // to its full count from all 24 band cells, skipping cells already owned.
          for (GameCanvas.values [24] = 0; GameCanvas.values [24] < 4; GameCanvas.values [24]++)
          {
            GameCanvas.values [23] = 0;
            GameCanvas.values [20] = 2 < GameCanvas.values [40 + GameCanvas.values [24]] ? 2 : GameCanvas.values [40 + GameCanvas.values [24]];
            for (int z = 0; z < 6; z++)
            {
              GameCanvas.values [44 + z] = 9 + z;
            }
            // A random entry of the remaining candidates is taken and then replaced by the last
            // one, so no band cell is tried twice in one pass.
            for (int z = 0; z < 6; z++)
            {
              GameCanvas.values [17] = 6 - z;
              GameCanvas.values [18] = (GameCanvas.random.nextInt () & 2147483647) % GameCanvas.values [17];
              GameCanvas.values [21] = GameCanvas.values [44 + GameCanvas.values [18]];
              // Four bands of three lines each: group 0 takes rows 0 to 2, group 1 columns 5 to 7,
              // group 2 rows 5 to 7 and group 3 columns 0 to 2, with cell = 8 * row + column. Band
              // cell 9 of group 0 is row 0, column 3.
              switch (GameCanvas.values [24])
              {
                case 0:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] % 3) + GameCanvas.values [21] / 3;
                  break;
                case 1:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] / 3) + GameCanvas.values [21] % 3 + 5;
                  break;
                case 2:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] % 3) + GameCanvas.values [21] / 3 + 40;
                  break;
                case 3:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] / 3) + GameCanvas.values [21] % 3;
                  break;
              }
              // The owner slot marks the cell taken, so a corner shared by two bands goes to
              // whichever group claims it first.
              if (GameCanvas.values [132 + GameCanvas.values [22]] == -1)
              {
                GameCanvas.values [72 + 15 * GameCanvas.values [24] + GameCanvas.values [23]] = GameCanvas.values [21];
                GameCanvas.values [132 + GameCanvas.values [22]] = GameCanvas.values [24];
                GameCanvas.values [23]++;
              }
              if (GameCanvas.values [23] >= GameCanvas.values [20])
              {
                break;
              }
              GameCanvas.values [44 + GameCanvas.values [18]] = GameCanvas.values [44 + GameCanvas.values [17] - 1];
            }
            // The second pass restarts the candidate list with all 24 band cells and keeps the
            // tiles already placed.
            GameCanvas.values [20] = GameCanvas.values [40 + GameCanvas.values [24]];
            if (GameCanvas.values [23] < GameCanvas.values [20])
            {
              for (int z = 0; z < 24; z++)
              {
                GameCanvas.values [44 + z] = z;
              }
              for (int z = 0; z < 24; z++)
              {
                GameCanvas.values [17] = 24 - z;
                GameCanvas.values [18] = (GameCanvas.random.nextInt () & 2147483647) % GameCanvas.values [17];
                GameCanvas.values [21] = GameCanvas.values [44 + GameCanvas.values [18]];
                switch (GameCanvas.values [24])
                {
                  case 0:
                    GameCanvas.values [22] = 8 * (GameCanvas.values [21] % 3) + GameCanvas.values [21] / 3;
                    break;
                  case 1:
                    GameCanvas.values [22] = 8 * (GameCanvas.values [21] / 3) + GameCanvas.values [21] % 3 + 5;
                    break;
                  case 2:
                    GameCanvas.values [22] = 8 * (GameCanvas.values [21] % 3) + GameCanvas.values [21] / 3 + 40;
                    break;
                  case 3:
                    GameCanvas.values [22] = 8 * (GameCanvas.values [21] / 3) + GameCanvas.values [21] % 3;
                    break;
                }
                if (GameCanvas.values [132 + GameCanvas.values [22]] == -1)
                {
                  GameCanvas.values [72 + 15 * GameCanvas.values [24] + GameCanvas.values [23]] = GameCanvas.values [21];
                  GameCanvas.values [132 + GameCanvas.values [22]] = GameCanvas.values [24];
                  GameCanvas.values [23]++;
                }
                if (GameCanvas.values [23] >= GameCanvas.values [20])
                {
                  break;
                }
                GameCanvas.values [44 + GameCanvas.values [18]] = GameCanvas.values [44 + GameCanvas.values [17] - 1];
              }
              // A group that still falls short sets slot 31, which sends the stage back through
              // state 3 for a new layout.
              if (GameCanvas.values [23] < GameCanvas.values [20])
              {
                GameCanvas.values [31] = 1;
              }
            }
          }
          // On success the board slides in through state 7 before the keys are read.
          if (GameCanvas.values [31] == 1)
          {
            GameCanvas.values [31] = 0;
            GameCanvas.nextState = 3;
          }
          else
          {
            GameCanvas.targetTick = 0;
            GameCanvas.nextState = 7;
          }
          break;
        }
        case 4:
        {
          int ibk;
          int tes = -1;
          if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0)
          {
            // Four key masks map to groups 0 to 3; any other key leaves tes at -1 and does not
            // count as an answer.
            if ((GameCanvas.keysHeld & 16388) != 0)
            {
              ibk = 11;
              tes = 0;
            }
            else if ((GameCanvas.keysHeld & 65600) != 0)
            {
              ibk = 11;
              tes = 1;
            }
            else if ((GameCanvas.keysHeld & 131328) != 0)
            {
              ibk = 11;
              tes = 2;
            }
            else if ((GameCanvas.keysHeld & 32784) != 0)
            {
              ibk = 11;
              tes = 3;
            }
            else
            {
              ibk = -1;
            }
            // only a direction key picks a row
            if (tes >= 0 && GameCanvas.values [196 + tes] == 0)
            {
              // Starts a 250 ms flash on the pressed key's sprite, counted down in phase 2 by the
              // frame gap.
              GameCanvas.values [3 + tes] = 250;
              // A key for a group already answered is ignored; otherwise it must name the next
              // group in the fewest-to-most order.
              if (GameCanvas.values [68 + GameCanvas.values [26]] == tes)
              {
                GameCanvas.values [196 + tes] = 1;
                GameCanvas.values [26]++;
              }
              else
              {
                GameCanvas.recordResult (false);
                GameCanvas.nextState = 6;
              }
            }
            // Naming the fourth group in order wins the round.
            if (GameCanvas.values [26] >= 4)
            {
              GameCanvas.recordResult (true);
              GameCanvas.nextState = 5;
            }
            if (GameCanvas.stateTimeLimit - GameCanvas.stateElapsed / 1000 > 15 && ibk == 12 && GameCanvas.actionKind == 0)
            {
              GameCanvas.setPrompt (ibk);
            }
          }
          break;
        }
        case 5:
        case 6:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 8;
          }
          break;
        case 7:
          // Slide in: the offset halves each frame until it reaches 1, then key input starts.
          if (GameCanvas.values [30] == 1)
          {
            GameCanvas.nextState = 4;
          }
          else
          {
            GameCanvas.values [30] = GameCanvas.values [30] >> 1;
          }
          break;
        case 8:
          // Slide out: the offset doubles from 1 until it reaches 208, then a new puzzle is built.
          if (GameCanvas.values [30] >= 208)
          {
            GameCanvas.values [30] = 208;
            GameCanvas.nextState = 3;
          }
          else
          {
            GameCanvas.values [30] = GameCanvas.values [30] << 1;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [9]);
      GameCanvas.drawState ();
      if (GameCanvas.state == 2 || GameCanvas.state == 1 || GameCanvas.state == 0)
      {
        if (GameCanvas.state == 1)
        {
          GameCanvas.drawTimer ();
        }
        else
        {
          if (GameCanvas.state == 0)
          {
            GameCanvas.showMenu (false);
          }
          else
          {
            GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          }
        }
      }
      else
      {
        if (GameCanvas.state != 3)
        {
          // Only groups not yet answered are drawn, starting from slot 26 in the sorted order;
          // rows alternate slide direction by their place in that order.
          for (int z2 = GameCanvas.values [26]; z2 < 4; z2++)
          {
            GameCanvas.values [24] = GameCanvas.values [68 + z2];
            GameCanvas.sprites [1].setFrame (GameCanvas.values [24]);
            int tests = (z2 & 1) == 0 ? 1 - GameCanvas.values [30] : GameCanvas.values [30] - 1;
            for (int z = 0; z < GameCanvas.values [40 + GameCanvas.values [24]]; z++)
            {
              GameCanvas.values [21] = GameCanvas.values [72 + 15 * GameCanvas.values [24] + z];
              switch (GameCanvas.values [24])
              {
                case 0:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] % 3) + GameCanvas.values [21] / 3;
                  break;
                case 1:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] / 3) + GameCanvas.values [21] % 3 + 5;
                  break;
                case 2:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] % 3) + GameCanvas.values [21] / 3 + 40;
                  break;
                case 3:
                  GameCanvas.values [22] = 8 * (GameCanvas.values [21] / 3) + GameCanvas.values [21] % 3;
                  break;
              }
              // Tile position from the cell: column cell % 8 and row cell / 8 times the 20-pixel
              // pitch from origin 25, 34, so cell 20 lands at 105, 74.
              GameCanvas.values [9] = GameCanvas.values [11] + (GameCanvas.values [22] % 8) * GameCanvas.values [13];
              GameCanvas.values [9] += tests;
              GameCanvas.values [10] = GameCanvas.values [12] + (GameCanvas.values [22] / 8) * GameCanvas.values [14];
              // The frame cycles with the cell through the sprite's frame count, but below power
              // 10 the frame equals the power.
              GameCanvas.values [25] = GameCanvas.values [22] % GameCanvas.sprites [1].frameModuleCounts.length;
              if (GameCanvas.values [200] < 10)
              {
                GameCanvas.values [25] = GameCanvas.values [200];
              }
              GameCanvas.sprites [1].paintFrame (GameCanvas.graphics, GameCanvas.values [25], GameCanvas.values [9], GameCanvas.values [10], 0, 0, 0);
            }
          }
        }
        for (int z2 = 0; z2 < 4; z2++)
        {
          int tess;
          // A key with a positive flash timer shows frame set z2 + 4, and the timer drops by the
          // frame gap on each draw.
          if (GameCanvas.values [3 + z2] > 0)
          {
            GameCanvas.values [3 + z2] = (int)(GameCanvas.values [3 + z2] - GameCanvas.times [2]);
            tess = z2 + 4;
          }
          else
          {
            tess = z2;
          }
          GameCanvas.sprites [0].setFrame (tess);
          GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, z2, GameCanvas.values [7], GameCanvas.values [8], 0, 0, 0);
        }
        GameCanvas.spritesA [1].setFrame (1);
        GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [170], 125, 14, 17);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
      if (GameCanvas.state == 5)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 6)
      {
        GameCanvas.finishStage (false);
      }
    }
  }



  /**
   * Shows a small board and a marker for one of four directions, then offers three candidate
   * boards: the copy rotateGrid writes at slot 27 and two boards buildRow writes at slots 52 and
   * 77. The candidate from slot 27 is the answer, placed in a random one of three columns; the
   * result states also draw it beside the board.
   */
  public static final void runMirrorImage (int phase)
  {
    if (phase == 0)
    {
      // Slot map: 0 the power, 1 the direction, 2 on the board, 27, 52 and 77 the candidates, 102
      // the board size, 103 and 104 the board origin, 107 to 112 candidate positions, 113 an
      // inset, 115 the cursor x, 117 and 118 where the answer is shown, 119 and 120 counters, 122
      // the correct index.
      GameCanvas.values = new int[123];
      GameCanvas.startLevel ();
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [119] = 0;
      GameCanvas.values [120] = 3999;
      GameCanvas.values [121] = -1;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [120] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [120] = (int)(GameCanvas.values [120] + GameCanvas.frameMillis);
          if (GameCanvas.values [120] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
          GameCanvas.values [0] = GameCanvas.power;
          GameCanvas.values [1] = (GameCanvas.random.nextInt () & 65535) % 4;
          // Slot 102 is read as the board size right after shuffleBoard; this method does not
          // write it.
          GameCanvas.shuffleBoard (GameCanvas.values, 2, GameCanvas.values [0]);
          // Each direction sets the board origin and the spot where the answer is shown in the
          // result states.
          switch (GameCanvas.values [1])
          {
            case 0:
              GameCanvas.values [103] = 82;
              GameCanvas.values [104] = 21;
              GameCanvas.values [117] = 82;
              GameCanvas.values [118] = 77;
              break;
            case 1:
              GameCanvas.values [103] = 55;
              GameCanvas.values [104] = 48;
              GameCanvas.values [117] = 111;
              GameCanvas.values [118] = 48;
              break;
            case 2:
              GameCanvas.values [103] = 56;
              GameCanvas.values [104] = 74;
              GameCanvas.values [117] = 109;
              GameCanvas.values [118] = 21;
              break;
            case 3:
              GameCanvas.values [103] = 56;
              GameCanvas.values [104] = 22;
              GameCanvas.values [117] = 109;
              GameCanvas.values [118] = 75;
              break;
          }
          // rotateGrid copies the board into slot 27 using the size and direction.
          GameCanvas.rotateGrid (GameCanvas.values, 2, 27, GameCanvas.values [102], GameCanvas.values [1]);
          switch ((GameCanvas.random.nextInt () & 65535) % 3)
          {
            case 0:
              // Slot 107 is the x position of the correct row, and slot 122 is its index for
              // checkAnswer.
              GameCanvas.values [107] = 20;
              GameCanvas.values [122] = 0;
              break;
            case 1:
              GameCanvas.values [107] = 80;
              GameCanvas.values [122] = 1;
              break;
            case 2:
              GameCanvas.values [107] = 140;
              GameCanvas.values [122] = 2;
              break;
          }
          GameCanvas.values [108] = 145;
          // The second candidate is built into slot 52 and the third into slot 77, from the copy
          // at slot 27.
          GameCanvas.buildRow (GameCanvas.values, 27, 52, -1, GameCanvas.values [102], GameCanvas.values [0]);
          // The two other candidates take the free columns 20, 80 and 140 in order, so an answer
          // at 80 leaves 20 and 140.
          GameCanvas.values [109] = 20;
          if (GameCanvas.values [109] == GameCanvas.values [107])
          {
            GameCanvas.values [109] = 80;
          }
          GameCanvas.values [110] = 145;
          GameCanvas.buildRow (GameCanvas.values, 27, 77, 52, GameCanvas.values [102], GameCanvas.values [0]);
          GameCanvas.values [111] = 80;
          if (GameCanvas.values [111] == GameCanvas.values [107] || GameCanvas.values [111] == GameCanvas.values [109])
          {
            GameCanvas.values [111] = 140;
          }
          GameCanvas.values [112] = 145;
          GameCanvas.values [115] = 80;
          // The cursor starts on the middle column at x 80.
          GameCanvas.menuIndex = 1;
          GameCanvas.targetTick = 0;
          GameCanvas.nextState = 4;
          break;
        case 4:
          if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          // The cursor x follows menuIndex before the confirm mask is tested.
          GameCanvas.moveCursor (0, 3);
          switch (GameCanvas.menuIndex)
          {
            case 0:
              GameCanvas.values [115] = 20;
              break;
            case 1:
              GameCanvas.values [115] = 80;
              break;
            case 2:
              GameCanvas.values [115] = 140;
              break;
          }
          if ((GameCanvas.keysHeld & 262176) == 0)
          {
            break;
          }
          if (GameCanvas.checkAnswer (GameCanvas.values [122]))
          {
            GameCanvas.nextState = 5;
          }
          else
          {
            GameCanvas.nextState = 6;
          }
          break;
        case 5:
        case 6:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 3;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [11]);
      GameCanvas.drawState ();
      if (GameCanvas.state == 2 || GameCanvas.state == 1 || GameCanvas.state == 0)
      {
        if (GameCanvas.state == 1)
        {
          GameCanvas.drawTimer ();
        }
        else
        {
          if (GameCanvas.state == 0)
          {
            GameCanvas.showMenu (false);
          }
          else
          {
            GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          }
        }
      }
      else
      {
        // The inset centers smaller boards in the space of a 4 by 4 one with 11-pixel cells: size
        // 2 shifts by 11 and size 3 by 5.
        switch (GameCanvas.values [102])
        {
          case 2:
            GameCanvas.values [113] = 11;
            break;
          case 3:
            GameCanvas.values [113] = 5;
            break;
          case 4:
            GameCanvas.values [113] = 0;
            break;
        }
        for (GameCanvas.loopA = 0; GameCanvas.loopA < GameCanvas.values [102] * GameCanvas.values [102]; GameCanvas.loopA++)
        {
          GameCanvas.sprites [0].setFrame (GameCanvas.tileColor (GameCanvas.values [2 + GameCanvas.loopA]));
          // Cell i is drawn at column i % size and row i / size, 11 pixels apart from the
          // direction's origin, with tileColor choosing the frame set and tileKind the frame.
          GameCanvas.values [105] = GameCanvas.loopA % GameCanvas.values [102] * 11 + GameCanvas.values [103] + GameCanvas.values [113];
          GameCanvas.values [106] = GameCanvas.loopA / GameCanvas.values [102] * 11 + GameCanvas.values [104] + GameCanvas.values [113];
          GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.tileKind (GameCanvas.values [2 + GameCanvas.loopA]), GameCanvas.values [105], GameCanvas.values [106], 0, 0, 0);
        }
        GameCanvas.values [105] = 104;
        GameCanvas.values [106] = 70;
        // Frame 6 + direction is drawn at 104, 70.
        GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [1] + 6, GameCanvas.values [105], GameCanvas.values [106], 0, 0, 0);
        // During the choice, frame 12 of set 3 marks a spot that depends on the direction.
        if (GameCanvas.state == 4)
        {
          switch (GameCanvas.values [1])
          {
            case 0:
              GameCanvas.values [105] = 99;
              GameCanvas.values [106] = 90;
              break;
            case 1:
              GameCanvas.values [105] = 129;
              GameCanvas.values [106] = 60;
              break;
            case 2:
              GameCanvas.values [105] = 124;
              GameCanvas.values [106] = 45;
              break;
            case 3:
              GameCanvas.values [105] = 124;
              GameCanvas.values [106] = 85;
              break;
          }
          GameCanvas.sprites [0].setFrame (3);
          GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 12, GameCanvas.values [105], GameCanvas.values [106], 0, 0, 0);
        }
        else if (GameCanvas.state == 5 || GameCanvas.state == 6)
        {
          // In the result states the answer copy is drawn at the direction's answer spot.
          GameCanvas.drawDice (GameCanvas.values, 27, GameCanvas.values [117] + GameCanvas.values [113], GameCanvas.values [118] + GameCanvas.values [113]);
        }
        GameCanvas.graphics.setColor (13625054);
        GameCanvas.graphics.fillRect (0, 143, 208, 48);
        GameCanvas.drawDice (GameCanvas.values, 27, GameCanvas.values [107] + GameCanvas.values [113], GameCanvas.values [108] + GameCanvas.values [113]);
        GameCanvas.drawDice (GameCanvas.values, 52, GameCanvas.values [109] + GameCanvas.values [113], GameCanvas.values [110] + GameCanvas.values [113]);
        GameCanvas.drawDice (GameCanvas.values, 77, GameCanvas.values [111] + GameCanvas.values [113], GameCanvas.values [112] + GameCanvas.values [113]);
        GameCanvas.spritesA [1].setFrame (1);
        GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [172], 104, 125, 1);
        // Arrows above and below the cursor column, 22 pixels right of its x.
        GameCanvas.values [105] = GameCanvas.values [115] + 22;
        GameCanvas.values [106] = 145;
        GameCanvas.drawArrow (GameCanvas.spritesA [5], 1, GameCanvas.values [105], GameCanvas.values [106] - 10, 0, -2, 8);
        GameCanvas.drawArrow (GameCanvas.spritesA [5], 0, GameCanvas.values [105], GameCanvas.values [106] + 44 + 10, 0, 2, 8);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
      if (GameCanvas.state == 5)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 6)
      {
        GameCanvas.finishStage (false);
      }
    }
  }



  /**
   * Builds a three-row analogy in which each row has a left and right figure made of a large
   * symbol, with shape, frame set and an optional overlay, and a small symbol with frame, set and
   * rotation. Flag bits from the level choose which features change from left to right; row
   * three's right figure is hidden, and three candidates share the correct features except for one
   * change each in the two decoys.
   */
  public static final void runAnalogies (int phase)
  {
    if (phase == 0)
    {
      // Slot map: 9 to 14 large shapes, 15 to 20 large sets, 21 to 26 and 27 to 32 overlays, 33 to
      // 38 small frames, 39 to 44 small sets, 45 to 50 rotations, with right figures at +3;
      // candidates in 51 to 56, 60 to 74; 83 to 89 the saved answer, 90 the cursor, 103 the
      // correct index.
      GameCanvas.values = new int[110];
      GameCanvas.startLevel ();
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [104] = 0;
      GameCanvas.values [105] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [105] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [105] = (int)(GameCanvas.values [105] + GameCanvas.frameMillis);
          if (GameCanvas.values [105] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          // Power maps to analogyFlags rows 0 to 20.
          int kt = GameCanvas.power * 20 / 100;
          GameCanvas.values [90] = 1;
          // Carries the previous puzzle's values into the right column and the candidates; each
          // feature enabled below overwrites its own slots, and rotations start at 0.
          for (int z = 0; z < 3; z++)
          {
            GameCanvas.values [21 + z + 3] = GameCanvas.values [21 + z];
            GameCanvas.values [27 + z + 3] = GameCanvas.values [27 + z];
            GameCanvas.values [45 + z + 3] = 0;
            GameCanvas.values [33 + z + 3] = GameCanvas.values [33 + z];
            GameCanvas.values [54 + z] = GameCanvas.values [29];
            GameCanvas.values [51 + z] = GameCanvas.values [23];
            GameCanvas.values [72 + z] = GameCanvas.values [35];
            GameCanvas.values [66 + z] = 0;
          }
          // Flag bits from analogyFlags: bits 4 to 6 control the small symbol and bits 0 to 2 the large
          // one. Each group is OR'ed into one enable flag.
          byte tl = GameCanvas.analogyFlags [kt];
          // Bit 6 varies the small set by row, bit 5 gives the right side a rotation, bit 4 shifts
          // the small frame, bit 2 varies the large set, bit 1 enables the overlay in slots 21 on
          // and bit 0 the overlay in slots 27 on.
          GameCanvas.values [3] = (tl >> 6) & 1;
          GameCanvas.values [5] = (tl >> 5) & 1;
          GameCanvas.values [4] = (tl >> 4) & 1;
          GameCanvas.values [6] = (tl >> 2) & 1;
          GameCanvas.values [8] = (tl >> 1) & 1;
          GameCanvas.values [7] = (tl >> 0) & 1;
          GameCanvas.values [2] = GameCanvas.values [3] | GameCanvas.values [5] | GameCanvas.values [4];
          GameCanvas.values [1] = GameCanvas.values [6] | GameCanvas.values [8] | GameCanvas.values [7];
          // Three different small frames fill the left column, and each right frame is its left
          // plus coun. With bit 4, coun is 1 to 5 in either direction and the base range shrinks
          // to keep both within 0 to 9: coun 3 upward gives left 0 to 6 and right 3 to 9, downward
          // the reverse.
          if (GameCanvas.values [2] == 1)
          {
            int mnt = 0;
            int ant = 10;
            int coun = 0;
            if (GameCanvas.values [4] == 1)
            {
              coun = (GameCanvas.random.nextInt () & 65535) % 5 + 1;
              ant = 10 - coun;
              if ((GameCanvas.random.nextInt () & 65535) % 2 == 0)
              {
                mnt = coun;
                coun = -coun;
              }
            }
            for (int z = 0; z < 3; z++)
            {
              GameCanvas.values [33 + z] = (GameCanvas.random.nextInt () & 65535) % ant + mnt;
              GameCanvas.values [33 + z + 3] = GameCanvas.values [33 + z] + coun;
              for (int z2 = 0; z2 < z; z2++)
              {
                if (GameCanvas.values [33 + z2] == GameCanvas.values [33 + z])
                {
                  z--;
                  break;
                }
              }
            }
            // The candidate small frame starts as row three's right frame, the correct one.
            GameCanvas.values [72] = GameCanvas.values [38];
            // With bit 5, every right small symbol and the correct candidate get the same
            // rotation, 1 to 3.
            if (GameCanvas.values [5] == 1)
            {
              int temptjl = (GameCanvas.random.nextInt () & 65535) % 3 + 1;
              for (int z = 3; z < 6; z++)
              {
                GameCanvas.values [45 + z] = temptjl;
              }
              GameCanvas.values [66] = temptjl;
            }
          }
          // Large shapes 10 to 12 fill the left column and are copied to the right; the third row
          // must differ from the first two, and when neither the small symbol nor the large set
          // varies, all three must differ.
          if (GameCanvas.values [1] == 1)
          {
            for (int z = 0; z < 3; z++)
            {
              GameCanvas.values [9 + z] = (GameCanvas.random.nextInt () & 65535) % 3 + 10;
              GameCanvas.values [9 + z + 3] = GameCanvas.values [9 + z];
              if (z == 2 && (GameCanvas.values [11] == GameCanvas.values [9] || GameCanvas.values [11] == GameCanvas.values [10]))
              {
                z--;
              }
            }
            if (GameCanvas.values [2] == 0 && GameCanvas.values [6] == 0)
            {
              for (int z = 0; z < 3; z++)
              {
                GameCanvas.values [9 + z] = GameCanvas.values [9 + z + 3] = (GameCanvas.random.nextInt () & 65535) % 3 + 10;
                for (int z2 = 0; z2 < z; z2++)
                {
                  if (GameCanvas.values [9 + z2] == GameCanvas.values [9 + z])
                  {
                    z--;
                    break;
                  }
                }
              }
            }
            // Candidate large shapes equal row three's shape.
            for (int z = 0; z < 3; z++)
            {
              GameCanvas.values [60 + z] = GameCanvas.values [11];
            }
            // Picks two different overlay groups and a frame from each: group 0 gives 0 to 3,
            // group 1 gives 4 to 9, group 2 gives 10 to 13, group 3 gives 14. The left side uses
            // the first and the right side the second, unless bit 1 is also set; shapes 10 and 11
            // add 13 and shape 12 adds 28.
            if (GameCanvas.values [7] == 1)
            {
              int tempt = (GameCanvas.random.nextInt () & 65535) % 4;
              int tempt2;
              while ((tempt2 = (GameCanvas.random.nextInt () & 65535) % 4) == tempt)
              {
              }
              for (int z = 0; z < 2; z++)
              {
                int tempt3 = z == 0 ? tempt : tempt2;
                switch (tempt3)
                {
                  case 0:
                    tempt3 = (GameCanvas.random.nextInt () & 65535) % 4;
                    break;
                  case 1:
                    tempt3 = (GameCanvas.random.nextInt () & 65535) % 6 + 4;
                    break;
                  case 2:
                    tempt3 = (GameCanvas.random.nextInt () & 65535) % 4 + 10;
                    break;
                  case 3:
                    tempt3 = 14;
                    break;
                }
                if (z == 0)
                {
                  tempt = tempt3;
                }
                else
                {
                  tempt2 = tempt3;
                }
              }
              // The correct candidate takes the right-side frame, or the left-side one when bit 1
              // makes both sides match.
              if (GameCanvas.values [8] == 0)
              {
                GameCanvas.values [54] = tempt2;
              }
              else
              {
                GameCanvas.values [54] = tempt;
              }
              for (int z = 0; z < 3; z++)
              {
                GameCanvas.values [27 + z] = tempt + (GameCanvas.values [9 + z] - 10 < 2 ? 13 : 28);
                if (GameCanvas.values [8] != 1)
                {
                  GameCanvas.values [27 + z + 3] = tempt2 + (GameCanvas.values [9 + z] - 10 < 2 ? 13 : 28);
                }
                else
                {
                  GameCanvas.values [27 + z + 3] = GameCanvas.values [27 + z];
                }
              }
            }
            // A block is chosen from start 3 * t + t % 2 and width 4, or 2 for t 1: blocks 0-3,
            // 4-5, 6-9 and 10-13. Two different frames from it go left and right, and the correct
            // candidate keeps the right frame before the shape offset.
            if (GameCanvas.values [8] == 1)
            {
              int tempt = (GameCanvas.random.nextInt () & 65535) % 4;
              int tempt2 = 3 * tempt + tempt % 2;
              int temptet = tempt == 1 ? 2 : 4;
              int tempt3 = (GameCanvas.random.nextInt () & 65535) % temptet + tempt2;
              int tempt4;
              do
              {
                tempt4 = (GameCanvas.random.nextInt () & 65535) % temptet + tempt2;
              } while (tempt3 == tempt4);
              for (int z = 0; z < 3; z++)
              {
                GameCanvas.values [21 + z] = tempt3;
                GameCanvas.values [21 + z + 3] = tempt4;
              }
              GameCanvas.values [51] = tempt4;
              for (int z = 0; z < 3; z++)
              {
                GameCanvas.values [21 + z] = GameCanvas.values [21 + z] + (GameCanvas.values [9 + z] - 10 < 2 ? 13 : 28);
                GameCanvas.values [21 + z + 3] = GameCanvas.values [21 + z + 3] + (GameCanvas.values [9 + z] - 10 < 2 ? 13 : 28);
              }
            }
          }
          // Four pairs of set values 0 to 4 in slots 75 to 82; pair 1 must start differently from
          // pair 0, and pair 3 from pair 2.
          for (int z = 0; z < 4; z++)
          {
            GameCanvas.values [75 + 2 * z + 0] = (GameCanvas.random.nextInt () & 65535) % 5;
            GameCanvas.values [75 + 2 * z + 1] = (GameCanvas.random.nextInt () & 65535) % 5;
            if (z == 1 && GameCanvas.values [77] == GameCanvas.values [75] || z == 3 && GameCanvas.values [81] == GameCanvas.values [79])
            {
              z--;
            }
          }
          // With bit 6, the small sets follow pair 0 in row one and pair 1 in row two, and row
          // three copies one of them, so the left-to-right set change follows a row rule; without
          // it every small set is pair 0's first value.
          if (GameCanvas.values [2] == 1)
          {
            if (GameCanvas.values [3] == 1)
            {
              GameCanvas.values [39] = GameCanvas.values [75];
              GameCanvas.values [42] = GameCanvas.values [76];
              GameCanvas.values [40] = GameCanvas.values [77];
              GameCanvas.values [43] = GameCanvas.values [78];
              int hy = (GameCanvas.random.nextInt () & 65535) % 2;
              GameCanvas.values [41] = GameCanvas.values [75 + 2 * hy + 0];
              GameCanvas.values [44] = GameCanvas.values [75 + 2 * hy + 1];
            }
            else
            {
              GameCanvas.values [39] = GameCanvas.values [75];
              GameCanvas.values [42] = GameCanvas.values [75];
              GameCanvas.values [40] = GameCanvas.values [75];
              GameCanvas.values [43] = GameCanvas.values [75];
              GameCanvas.values [41] = GameCanvas.values [75];
              GameCanvas.values [44] = GameCanvas.values [75];
            }
            GameCanvas.values [69] = GameCanvas.values [44];
          }
          // The same for large sets with pairs 2 and 3 when bit 2 is set.
          if (GameCanvas.values [1] == 1)
          {
            if (GameCanvas.values [6] == 1)
            {
              GameCanvas.values [15] = GameCanvas.values [79];
              GameCanvas.values [18] = GameCanvas.values [80];
              GameCanvas.values [16] = GameCanvas.values [81];
              GameCanvas.values [19] = GameCanvas.values [82];
              int hy = (GameCanvas.random.nextInt () & 65535) % 2 + 2;
              GameCanvas.values [17] = GameCanvas.values [75 + 2 * hy + 0];
              GameCanvas.values [20] = GameCanvas.values [75 + 2 * hy + 1];
            }
            else
            {
              GameCanvas.values [15] = GameCanvas.values [79];
              GameCanvas.values [18] = GameCanvas.values [79];
              GameCanvas.values [16] = GameCanvas.values [79];
              GameCanvas.values [19] = GameCanvas.values [79];
              GameCanvas.values [17] = GameCanvas.values [79];
              GameCanvas.values [20] = GameCanvas.values [79];
            }
            GameCanvas.values [63] = GameCanvas.values [20];
          }
          // Both decoys start as copies of the correct candidate and then get one change each.
          for (int z = 1; z < 3; z++)
          {
            GameCanvas.values [51 + z] = GameCanvas.values [51];
            GameCanvas.values [66 + z] = GameCanvas.values [66];
            GameCanvas.values [54 + z] = GameCanvas.values [54];
            GameCanvas.values [72 + z] = GameCanvas.values [72];
            GameCanvas.values [63 + z] = GameCanvas.values [63];
            GameCanvas.values [69 + z] = GameCanvas.values [69];
          }
          boolean tf = false;
          boolean tf2 = false;
          // Each decoy changes one of six features at random. tf and tf2 stop the second decoy
          // repeating a rotation or block change, turning it into a set change that then applies
          // even when its flag is off; a change whose flag is off leaves the decoy as it was, and
          // the duplicate test below redraws it.
          for (int z = 1; z < 3; z++)
          {
            int savedShape = GameCanvas.values [54 + z];
            int change = (GameCanvas.random.nextInt () & 65535) % 6;
            if (change == 2 && tf)
            {
              change = 0;
            }
            else if (change == 4 && tf2)
            {
              change = 3;
            }
            switch (change)
            {
              case 0:
                if (GameCanvas.values [3] == 0 && !tf)
                {
                  break;
                }
                GameCanvas.values [69 + z] = (GameCanvas.random.nextInt () & 65535) % 4;
                break;
              case 1:
                if (GameCanvas.values [4] == 0)
                {
                  break;
                }
                GameCanvas.values [72 + z] = (GameCanvas.random.nextInt () & 65535) % 10;
                break;
              case 2:
                if (GameCanvas.values [5] != 0 && !tf)
                {
                  tf = true;
                  int flip;
                  // The new rotation has the other parity from the correct one, so a correct 2
                  // becomes 1 or 3.
                  while (((flip = (GameCanvas.random.nextInt () & 65535) % 4) + GameCanvas.values [66]) % 2 == 0)
                  {
                  }
                  GameCanvas.values [66 + z] = flip;
                }
                break;
              case 3:
                if (GameCanvas.values [6] == 0 && !tf2)
                {
                  break;
                }
                GameCanvas.values [63 + z] = (GameCanvas.random.nextInt () & 65535) % 4;
                break;
              case 4:
                if (GameCanvas.values [8] != 0 && !tf2)
                {
                  tf2 = true;
                  // Moves the block frame to another frame of the same block: 0 becomes 1 or 3, 4
                  // becomes 5, and 9 becomes 8 or 6.
                  int step = (GameCanvas.random.nextInt () & 65535) % 2;
                  switch (GameCanvas.values [51])
                  {
                    case 0:
                    case 6:
                    case 10:
                      GameCanvas.values [51 + z] = GameCanvas.values [51] + step * 2 + 1;
                      break;
                    case 1:
                    case 2:
                    case 7:
                    case 8:
                    case 11:
                    case 12:
                      GameCanvas.values [51 + z] = GameCanvas.values [51] + step * 2 - 1;
                      break;
                    case 3:
                    case 9:
                    case 13:
                      GameCanvas.values [51 + z] = GameCanvas.values [51] - step * 2 - 1;
                      break;
                    case 4:
                      GameCanvas.values [51 + z] = GameCanvas.values [51] + 1;
                      break;
                    case 5:
                      GameCanvas.values [51 + z] = GameCanvas.values [51] - 1;
                      break;
                  }
                }
                break;
              case 5:
                // Moves the overlay frame into another group, used only without bit 1: frame 2
                // becomes 6 or 12, frames 4 to 9 become 10 or 0, and frames 10 and above drop by 4
                // or 10.
                if (GameCanvas.values [7] != 0 && GameCanvas.values [8] != 1)
                {
                  if ((GameCanvas.random.nextInt () & 65535) % 2 == 1)
                  {
                    if (GameCanvas.values [54] < 4)
                    {
                      GameCanvas.values [54 + z] += 4;
                    }
                    else if (GameCanvas.values [54] <= 9)
                    {
                      GameCanvas.values [54 + z] = 10;
                    }
                    else
                    {
                      GameCanvas.values [54 + z] -= 4;
                    }
                  }
                  else if (GameCanvas.values [54] < 4)
                  {
                    GameCanvas.values [54 + z] += 10;
                  }
                  else if (GameCanvas.values [54] <= 9)
                  {
                    GameCanvas.values [54 + z] = 0;
                  }
                  else
                  {
                    GameCanvas.values [54 + z] -= 10;
                  }
                }
                break;
            }
            // A decoy matching an earlier candidate in every feature gets only slot 54 + z
            // restored and is redone; any other change it already received carries into the next
            // attempt.
            for (int z2 = 0; z2 < z; z2++)
            {
              if (GameCanvas.values [69 + z2] != GameCanvas.values [69 + z] || GameCanvas.values [72 + z2] != GameCanvas.values [72 + z] || GameCanvas.values [66 + z2] != GameCanvas.values [66 + z] || GameCanvas.values [63 + z2] != GameCanvas.values [63 + z] || GameCanvas.values [60 + z2] != GameCanvas.values [60 + z] || GameCanvas.values [51 + z2] != GameCanvas.values [51 + z] || GameCanvas.values [54 + z2] != GameCanvas.values [54 + z])
              {
                continue;
              }
              GameCanvas.values [54 + z] = savedShape;
              z--;
              break;
            }
          }
          // Adds the overlay offset per candidate shape, as for the rows: shapes below 12 add 13,
          // shape 12 adds 28.
          for (int z = 0; z < 3; z++)
          {
            if (GameCanvas.values [60 + z] < 12)
            {
              GameCanvas.values [51 + z] = GameCanvas.values [51 + z] + 13;
              GameCanvas.values [54 + z] = GameCanvas.values [54 + z] + 13;
            }
            else
            {
              GameCanvas.values [51 + z] = GameCanvas.values [51 + z] + 28;
              GameCanvas.values [54 + z] = GameCanvas.values [54 + z] + 28;
            }
          }
          // The correct candidate is saved in slots 83 to 89 and swapped with candidate cor0, so
          // the answer sits at a random index kept in slot 103.
          GameCanvas.values [83] = GameCanvas.values [69];
          GameCanvas.values [84] = GameCanvas.values [72];
          GameCanvas.values [85] = GameCanvas.values [66];
          GameCanvas.values [86] = GameCanvas.values [63];
          GameCanvas.values [87] = GameCanvas.values [60];
          GameCanvas.values [88] = GameCanvas.values [51];
          GameCanvas.values [89] = GameCanvas.values [54];
          int cor0 = (GameCanvas.random.nextInt () & 65535) % 3;
          GameCanvas.values [103] = cor0;
          if (cor0 != 0)
          {
            GameCanvas.values [51] = GameCanvas.values [51 + cor0];
            GameCanvas.values [66] = GameCanvas.values [66 + cor0];
            GameCanvas.values [54] = GameCanvas.values [54 + cor0];
            GameCanvas.values [72] = GameCanvas.values [72 + cor0];
            GameCanvas.values [60] = GameCanvas.values [60 + cor0];
            GameCanvas.values [63] = GameCanvas.values [63 + cor0];
            GameCanvas.values [69] = GameCanvas.values [69 + cor0];
            GameCanvas.values [51 + cor0] = GameCanvas.values [88];
            GameCanvas.values [66 + cor0] = GameCanvas.values [85];
            GameCanvas.values [54 + cor0] = GameCanvas.values [89];
            GameCanvas.values [72 + cor0] = GameCanvas.values [84];
            GameCanvas.values [60 + cor0] = GameCanvas.values [87];
            GameCanvas.values [63 + cor0] = GameCanvas.values [86];
            GameCanvas.values [69 + cor0] = GameCanvas.values [83];
          }
          GameCanvas.targetTick = 0;
          GameCanvas.nextState = 4;
          break;
        }
        case 4:
        {
          int act = -1;
          // Two masks move the cursor over the three candidates with wraparound; confirm compares
          // it with slot 103.
          if ((GameCanvas.keysHeld & 32784) != 0)
          {
            act = 11;
            if (--GameCanvas.values [90] < 0)
            {
              GameCanvas.values [90] = 2;
            }
          }
          else if ((GameCanvas.keysHeld & 65600) != 0)
          {
            act = 11;
            if (++GameCanvas.values [90] > 2)
            {
              GameCanvas.values [90] = 0;
            }
          }
          else if ((GameCanvas.keysHeld & 262176) != 0)
          {
            act = -1;
            if (GameCanvas.values [103] == GameCanvas.values [90])
            {
              GameCanvas.recordResult (true);
              GameCanvas.nextState = 5;
            }
            else
            {
              GameCanvas.recordResult (false);
              GameCanvas.nextState = 6;
            }
          }
          else if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0)
          {
            act = 12;
          }
          if (GameCanvas.stateTimeLimit - GameCanvas.stateElapsed / 1000 > 15 && act == 12 && GameCanvas.actionKind == 0)
          {
            GameCanvas.setPrompt (act);
          }
          break;
        }
        case 5:
        case 6:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 3;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [1]);
      GameCanvas.drawState ();
      if (GameCanvas.state == 2 || GameCanvas.state == 1 || GameCanvas.state == 0)
      {
        if (GameCanvas.state == 1)
        {
          GameCanvas.drawTimer ();
        }
        else
        {
          if (GameCanvas.state == 0)
          {
            GameCanvas.showMenu (false);
          }
          else
          {
            GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          }
        }
      }
      else
      {
        GameCanvas.graphics.setColor (14020351);
        GameCanvas.graphics.fillRect (0, 154, 208, 38);
        for (int f8 = 0; f8 < 3; f8++)
        {
          // Rows are 37 pixels apart from y 28: left large symbol at x 40 and small at 53, a fixed
          // frame 43 at 89, right figures at 135 and 148.
          int rowY = 28 + f8 * 37;
          if (GameCanvas.values [1] == 1)
          {
            GameCanvas.sprites [0].setFrame (GameCanvas.values [15 + f8]);
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [9 + f8], 40, rowY, 0, 0, 0);
            if (GameCanvas.values [8] == 1)
            {
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [21 + f8], 40, rowY, 0, 0, 0);
            }
            else if (GameCanvas.values [7] == 1)
            {
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [27 + f8], 40, rowY, 0, 0, 0);
            }
          }
          if (GameCanvas.values [2] == 1)
          {
            GameCanvas.sprites [0].setFrame (GameCanvas.values [39 + f8]);
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [33 + f8], 53, 41 + f8 * 37, 0, 0, 0);
          }
          GameCanvas.sprites [0].setFrame (0);
          GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 43, 89, 41 + f8 * 37, 0, 0, 0);
          // Row three's right figure shows "?" until a result state, when the answer's features
          // are copied into that row's right-side slots so the normal drawing code shows it.
          if (f8 == 2 && GameCanvas.state != 5 && GameCanvas.state != 6)
          {
            if (f8 == 2)
            {
              GameCanvas.spritesA [2].setFrame (2);
              GameCanvas.spritesA [2].drawString (GameCanvas.graphics, "?", 141, 110, 0);
            }
          }
          else
          {
            if (f8 == 2 && (GameCanvas.state == 5 || GameCanvas.state == 6))
            {
              GameCanvas.values [26] = GameCanvas.values [51 + GameCanvas.values [103]];
              GameCanvas.values [50] = GameCanvas.values [66 + GameCanvas.values [103]];
              GameCanvas.values [32] = GameCanvas.values [54 + GameCanvas.values [103]];
              GameCanvas.values [38] = GameCanvas.values [72 + GameCanvas.values [103]];
              GameCanvas.values [14] = GameCanvas.values [60 + GameCanvas.values [103]];
              GameCanvas.values [20] = GameCanvas.values [63 + GameCanvas.values [103]];
              GameCanvas.values [44] = GameCanvas.values [69 + GameCanvas.values [103]];
            }
            if (GameCanvas.values [1] == 1)
            {
              GameCanvas.sprites [0].setFrame (GameCanvas.values [15 + f8 + 3]);
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [9 + f8 + 3], 135, rowY, 0, 0, 0);
              if (GameCanvas.values [8] == 1)
              {
                GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [21 + f8 + 3], 135, rowY, 0, 0, 0);
              }
              else if (GameCanvas.values [7] == 1)
              {
                GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [27 + f8 + 3], 135, rowY, 0, 0, 0);
              }
            }
            if (GameCanvas.values [2] == 1)
            {
              GameCanvas.sprites [0].setFrame (GameCanvas.values [39 + f8 + 3]);
              int rot = 0;
              int dx = 0;
              int dy = 0;
              // Rotation code 1 draws with transform 4 and a one-pixel nudge, 2 with transform 3,
              // and 3 with transform 7 and the nudge; 0 draws as is.
              switch (GameCanvas.values [45 + f8 + 3])
              {
                case 1:
                  rot = 4;
                  dx = -1;
                  dy = 1;
                  break;
                case 2:
                  rot = 3;
                  break;
                case 3:
                  rot = 7;
                  dx = -1;
                  dy = 1;
                  break;
              }
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [33 + f8 + 3], 148 + dx, 41 + dy + f8 * 37, rot, 0, 0);
            }
          }
        }
        switch (GameCanvas.state)
        {
          case 4:
          case 5:
          case 6:
            GameCanvas.graphics.setColor (0);
            GameCanvas.spritesA [1].setFrame (1);
            GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [171], 104, 136, 1);
            // Candidates are 50 pixels apart from x 40, with arrows at 52 + 50 * cursor.
            GameCanvas.drawArrow (GameCanvas.spritesA [5], 1, 52 + GameCanvas.values [90] * 50, 146, 0, -1, 4);
            GameCanvas.drawArrow (GameCanvas.spritesA [5], 0, 52 + GameCanvas.values [90] * 50, 199, 0, 1, 4);
            for (int f8 = 0; f8 < 3; f8++)
            {
              if (GameCanvas.values [1] == 1)
              {
                GameCanvas.sprites [0].setFrame (GameCanvas.values [63 + f8]);
                GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [60 + f8], 40 + f8 * 50, 160, 0, 0, 0);
                if (GameCanvas.values [8] == 1)
                {
                  GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [51 + f8], 40 + f8 * 50, 160, 0, 0, 0);
                }
                else if (GameCanvas.values [7] == 1)
                {
                  GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [54 + f8], 40 + f8 * 50, 160, 0, 0, 0);
                }
              }
              if (GameCanvas.values [2] == 1)
              {
                GameCanvas.sprites [0].setFrame (GameCanvas.values [69 + f8]);
                int rot = 0;
                int dx = 0;
                int dy = 0;
                switch (GameCanvas.values [66 + f8])
                {
                  case 1:
                    rot = 4;
                    dx = -1;
                    dy = 1;
                    break;
                  case 2:
                    rot = 3;
                    break;
                  case 3:
                    rot = 7;
                    dx = -1;
                    dy = 1;
                    break;
                }
                GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [72 + f8], 53 + dx + f8 * 50, 173 + dy, rot, 0, 0);
              }
              if (GameCanvas.state == 5)
              {
                GameCanvas.finishStage (true);
              }
              else if (GameCanvas.state == 6)
              {
                GameCanvas.finishStage (false);
              }
            }
            break;
        }
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
    }
  }



  /**
   * Builds a path of connected grid steps, shows it step by step, then has the player repeat each
   * step with direction keys; a wrong key ends the round and marks the wrong move. Power sets the
   * step count, how many recent steps stay visible while showing and the time per step.
   */
  public static final void runPathRecall (int phase)
  {
    if (phase == 0)
    {
      // Slot map: 0 visible steps, 1 step count, 2 ms per step, 3 step index, 5 bit flags, 6 and 7
      // the walk position, 9 a loop index, 10 on directions, 19 on expected key masks, 28 to 52
      // the visited grid, 53 and 54 draw position, 55 a timer, 56 and 57 the start, 59 the intro
      // count.
      GameCanvas.values = new int[60];
      GameCanvas.values [4] = 0;
      GameCanvas.startLevel ();
      GameCanvas.values [55] = 0;
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [58] = 0;
      GameCanvas.values [59] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [59] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      // State 6 shows its message for up to 500 ms or until a key is held, then becomes state 7;
      // both accept the same input.
      if (GameCanvas.state == 6)
      {
        GameCanvas.values [55] = (int)(GameCanvas.values [55] + GameCanvas.frameMillis);
        if (GameCanvas.values [55] > 500 || (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0)
        {
          GameCanvas.values [55] = 0;
          GameCanvas.nextState = 7;
        }
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [59] = (int)(GameCanvas.values [59] + GameCanvas.frameMillis);
          if (GameCanvas.values [59] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          byte difficulty;
          // Power 20 gives 5 steps, 5 - 8 / 9 = 5 visible and 500 - 120 = 380 ms per step; power
          // 90 gives 9 steps, 9 - 3 = 6 visible and 200 ms.
          if ((difficulty = GameCanvas.power) < 12)
          {
            GameCanvas.values [1] = 4;
            GameCanvas.values [0] = GameCanvas.values [1] - difficulty / 12;
            GameCanvas.values [2] = 600 - 20 * difficulty;
          }
          else if (difficulty < 37)
          {
            GameCanvas.values [1] = 5;
            if (difficulty > 29)
            {
              GameCanvas.values [0] = 3;
              GameCanvas.values [2] = 260;
            }
            else
            {
              GameCanvas.values [0] = GameCanvas.values [1] - (difficulty - 12) / 9;
              GameCanvas.values [2] = 500 - 15 * (difficulty - 12);
            }
          }
          else if (difficulty < 53)
          {
            GameCanvas.values [1] = 6;
            GameCanvas.values [0] = GameCanvas.values [1] - (difficulty - 37) / 6;
            GameCanvas.values [2] = 500 - 10 * (difficulty - 37);
          }
          else if (difficulty < 69)
          {
            GameCanvas.values [1] = 7;
            GameCanvas.values [0] = GameCanvas.values [1] - (difficulty - 53) / 4;
            GameCanvas.values [2] = 400 - 10 * (difficulty - 53);
          }
          else if (difficulty < 84)
          {
            GameCanvas.values [1] = 8;
            GameCanvas.values [0] = GameCanvas.values [1] - (difficulty - 69) / 3;
            GameCanvas.values [2] = 300 - 5 * (difficulty - 69);
          }
          else
          {
            GameCanvas.values [1] = 9;
            GameCanvas.values [0] = GameCanvas.values [1] - (difficulty - 84) / 2;
            GameCanvas.values [2] = 200;
          }
          // The whole path is rebuilt until bit 0 marks a completed walk; a walk that gets stuck
          // leaves bit 0 clear and starts again from a new random cell.
          GameCanvas.values [5] &= ~1;
          while ((GameCanvas.values [5] & 1) == 0)
          {
            GameCanvas.values [9] = 0;
            while (GameCanvas.values [9] < 9)
            {
              GameCanvas.values [10 + GameCanvas.values [9]] = 0;
              GameCanvas.values [19 + GameCanvas.values [9]] = 0;
              GameCanvas.values [9]++;
            }
            GameCanvas.values [9] = 0;
            while (GameCanvas.values [9] < 25)
            {
              GameCanvas.values [28 + GameCanvas.values [9]] = 0;
              GameCanvas.values [9]++;
            }
            GameCanvas.values [56] = GameCanvas.values [6] = (GameCanvas.random.nextInt () & 65535) % 5;
            GameCanvas.values [57] = GameCanvas.values [7] = (GameCanvas.random.nextInt () & 65535) % 5;
            // The visited grid is indexed 5 * x + y, and the start cell is marked first.
            GameCanvas.values [28 + 5 * GameCanvas.values [6] + GameCanvas.values [7]] = 1;
            GameCanvas.values [9] = 0;
            while (GameCanvas.values [9] < GameCanvas.values [1])
            {
              // Clears the step-chosen bit and recomputes the free neighbors as bit 1 <<
              // direction: 2 for x - 1, 4 for x + 1, 8 for y - 1, 16 for y + 1.
              GameCanvas.values [5] &= ~0x20;
              GameCanvas.values [5] &= ~2;
              GameCanvas.values [5] &= ~4;
              GameCanvas.values [5] &= ~8;
              GameCanvas.values [5] &= ~0x10;
              if (GameCanvas.values [6] > 0 && GameCanvas.values [28 + 5 * (GameCanvas.values [6] - 1) + GameCanvas.values [7]] == 0)
              {
                GameCanvas.values [5] |= 2;
              }
              if (GameCanvas.values [7] > 0 && GameCanvas.values [28 + 5 * GameCanvas.values [6] + GameCanvas.values [7] - 1] == 0)
              {
                GameCanvas.values [5] |= 8;
              }
              if (GameCanvas.values [6] < 4 && GameCanvas.values [28 + 5 * (GameCanvas.values [6] + 1) + GameCanvas.values [7]] == 0)
              {
                GameCanvas.values [5] |= 4;
              }
              if (GameCanvas.values [7] < 4 && GameCanvas.values [28 + 5 * GameCanvas.values [6] + GameCanvas.values [7] + 1] == 0)
              {
                GameCanvas.values [5] |= 0x10;
              }
              pathStep:
              {
                // With chance 30 - power / 5 percent, 24 at power 30, the walk repeats the
                // previous direction when that way is free.
                if (GameCanvas.values [9] > 0 && (GameCanvas.values [5] & (1 << GameCanvas.values [10 + GameCanvas.values [9] - 1])) != 0)
                {
                  if ((GameCanvas.random.nextInt () & 65535) % 100 < 30 - difficulty / 5)
                  {
                    // keep going in the previous direction
                    GameCanvas.values [10 + GameCanvas.values [9]] = GameCanvas.values [10 + GameCanvas.values [9] - 1];
                    GameCanvas.values [19 + GameCanvas.values [9]] = GameCanvas.values [19 + GameCanvas.values [9] - 1];
                    switch (GameCanvas.values [10 + GameCanvas.values [9] - 1])
                    {
                      case 1:
                        GameCanvas.values [6]--;
                        break;
                      case 2:
                        GameCanvas.values [6]++;
                        break;
                      case 3:
                        GameCanvas.values [7]--;
                        break;
                      case 4:
                        GameCanvas.values [7]++;
                        break;
                    }
                    GameCanvas.values [28 + 5 * GameCanvas.values [6] + GameCanvas.values [7]] = 1;
                    break pathStep;
                  }
                  // Otherwise the previous direction is removed from the free set so the random
                  // pick below turns.
                  switch (GameCanvas.values [10 + GameCanvas.values [9] - 1])
                  {
                    case 1:
                      GameCanvas.values [5] &= ~2;
                      break;
                    case 2:
                      GameCanvas.values [5] &= ~4;
                      break;
                    case 3:
                      GameCanvas.values [5] &= ~8;
                      break;
                    case 4:
                      GameCanvas.values [5] &= ~0x10;
                      break;
                  }
                }
                // With no free neighbor this unlabeled break leaves the step loop itself, so bit 0
                // stays clear and the outer loop rebuilds.
                if ((GameCanvas.values [5] & 2) == 0 && (GameCanvas.values [5] & 8) == 0 && (GameCanvas.values [5] & 4) == 0 && (GameCanvas.values [5] & 0x10) == 0)
                {
                  break;
                }
                // Random directions are drawn until a free one is found; its code, key mask and
                // move are recorded and the new cell is marked.
                while ((GameCanvas.values [5] & 0x20) == 0)
                {
                  switch ((GameCanvas.random.nextInt () & 65535) % 4)
                  {
                    case 0:
                      if ((GameCanvas.values [5] & 2) != 0)
                      {
                        GameCanvas.values [10 + GameCanvas.values [9]] = 1;
                        GameCanvas.values [19 + GameCanvas.values [9]] = 0x8010;
                        GameCanvas.values [5] |= 0x20;
                        GameCanvas.values [6]--;
                      }
                      break;
                    case 1:
                      if ((GameCanvas.values [5] & 4) != 0)
                      {
                        GameCanvas.values [10 + GameCanvas.values [9]] = 2;
                        GameCanvas.values [19 + GameCanvas.values [9]] = 0x10040;
                        GameCanvas.values [5] |= 0x20;
                        GameCanvas.values [6]++;
                      }
                      break;
                    case 2:
                      if ((GameCanvas.values [5] & 8) != 0)
                      {
                        GameCanvas.values [10 + GameCanvas.values [9]] = 3;
                        GameCanvas.values [19 + GameCanvas.values [9]] = 0x4004;
                        GameCanvas.values [5] |= 0x20;
                        GameCanvas.values [7]--;
                      }
                      break;
                    case 3:
                      if ((GameCanvas.values [5] & 0x10) != 0)
                      {
                        GameCanvas.values [10 + GameCanvas.values [9]] = 4;
                        GameCanvas.values [19 + GameCanvas.values [9]] = 0x20100;
                        GameCanvas.values [5] |= 0x20;
                        GameCanvas.values [7]++;
                      }
                      break;
                  }
                  GameCanvas.values [28 + 5 * GameCanvas.values [6] + GameCanvas.values [7]] = 1;
                }
                // Bit 0 is set only here, on the last step; a last step taken by repeating the
                // previous direction skips this line, so such a walk is rebuilt as well.
                if (GameCanvas.values [9] == GameCanvas.values [1] - 1)
                {
                  GameCanvas.values [5] |= 1;
                }
              }
              GameCanvas.values [9]++;
            }
          }
          // Showing starts with one step visible after a 500 ms pause in state 4.
          GameCanvas.values [3] = 1;
          GameCanvas.values [55] = 0;
          GameCanvas.nextState = 4;
          GameCanvas.values [55] = 0;
          break;
        }
        case 4:
          GameCanvas.values [55] = (int)(GameCanvas.values [55] + GameCanvas.frameMillis);
          if (GameCanvas.values [55] > 500)
          {
            GameCanvas.values [55] = 0;
            GameCanvas.nextState = 5;
          }
          break;
        case 5:
          GameCanvas.values [55] = (int)(GameCanvas.values [55] + GameCanvas.frameMillis);
          // Each further step appears after slot 2 ms; once all are shown slot 3 resets to 0 and
          // becomes the player's step index.
          if (GameCanvas.values [55] > GameCanvas.values [2])
          {
            GameCanvas.values [55] = 0;
            if (++GameCanvas.values [3] > GameCanvas.values [1])
            {
              GameCanvas.values [3] = 0;
              GameCanvas.nextState = 6;
              GameCanvas.targetTick = 0;
            }
          }
          break;
        case 6:
        case 7:
          // 246100 is the union of the four direction masks stored in slots 19 on, so other keys
          // are ignored.
          if ((GameCanvas.keysHeld & 246100) == 0)
          {
            break;
          }
          // A key matching this step's mask advances, and the last correct step wins.
          if ((GameCanvas.keysHeld & GameCanvas.values [19 + GameCanvas.values [3]]) != 0)
          {
            GameCanvas.values [3]++;
            if (GameCanvas.values [3] >= GameCanvas.values [1])
            {
              GameCanvas.nextState = 8;
              GameCanvas.recordResult (true);
              GameCanvas.values [55] = 0;
            }
            break;
          }
          // A wrong key overwrites this step's direction with the pressed one and advances, so the
          // drawn path ends with the wrong move.
          if ((GameCanvas.keysHeld & 32784) != 0)
          {
            GameCanvas.values [10 + GameCanvas.values [3]] = 1;
          }
          else if ((GameCanvas.keysHeld & 65600) != 0)
          {
            GameCanvas.values [10 + GameCanvas.values [3]] = 2;
          }
          else if ((GameCanvas.keysHeld & 16388) != 0)
          {
            GameCanvas.values [10 + GameCanvas.values [3]] = 3;
          }
          else if ((GameCanvas.keysHeld & 131328) != 0)
          {
            GameCanvas.values [10 + GameCanvas.values [3]] = 4;
          }
          else
          {
            GameCanvas.values [10 + GameCanvas.values [3]] = 0;
          }
          GameCanvas.values [3]++;
          GameCanvas.nextState = 9;
          GameCanvas.recordResult (false);
          GameCanvas.values [55] = 0;
          break;
        case 8:
        case 9:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 3;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [6]);
      // The path start in pixels: x 10 + 32 * column, y 32 + 32 * row.
      GameCanvas.values [53] = 10 + GameCanvas.values [56] * 32;
      GameCanvas.values [54] = 32 + GameCanvas.values [57] * 32;
      switch (GameCanvas.state)
      {
        case 1:
          GameCanvas.drawTimer ();
          break;
        case 2:
          GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
          break;
        case 4:
          GameCanvas.spritesA [2].setFrame (3);
          GameCanvas.spritesA [2].drawString (GameCanvas.graphics, GameCanvas.strings [167], 104, 104, 1);
          break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          if (GameCanvas.state == 6)
          {
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 4, GameCanvas.values [53], GameCanvas.values [54], 0, 0, 0);
            GameCanvas.spritesA [2].setFrame (3);
            GameCanvas.spritesA [2].drawString (GameCanvas.graphics, GameCanvas.strings [168], 104, 104, 1);
          }
          else
          {
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 4, GameCanvas.values [53], GameCanvas.values [54], 0, 0, 0);
          }
          GameCanvas.values [9] = 0;
          // Walks the recorded directions up to slot 3, moving 32 pixels per step; a code of 0
          // stops the walk.
          while (GameCanvas.values [9] < GameCanvas.values [3] && GameCanvas.values [10 + GameCanvas.values [9]] != 0)
          {
            switch (GameCanvas.values [10 + GameCanvas.values [9]])
            {
              case 1:
                GameCanvas.values [53] -= 32;
                break;
              case 2:
                GameCanvas.values [53] += 32;
                break;
              case 3:
                GameCanvas.values [54] -= 32;
                break;
              case 4:
                GameCanvas.values [54] += 32;
                break;
            }
            drawStep:
            {
              // While showing, steps older than the visible count are passed over but not drawn,
              // and the oldest visible step uses frame set 1 when not all steps are visible. With
              // 6 shown and 4 visible, steps 2 to 5 are drawn, step 2 in set 1.
              if (GameCanvas.state == 5)
              {
                if (GameCanvas.values [3] - GameCanvas.values [9] > GameCanvas.values [0])
                {
                  break drawStep;
                }
                if (GameCanvas.values [3] - GameCanvas.values [9] == GameCanvas.values [0] && GameCanvas.values [0] != GameCanvas.values [1])
                {
                  GameCanvas.sprites [0].setFrame (1);
                }
                else
                {
                  GameCanvas.sprites [0].setFrame (0);
                }
              }
              else
              {
                GameCanvas.sprites [0].setFrame (0);
              }
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, GameCanvas.values [10 + GameCanvas.values [9]] - 1, GameCanvas.values [53], GameCanvas.values [54], 0, 0, 0);
            }
            GameCanvas.values [9]++;
          }
          break;
      }
      GameCanvas.spritesA [3].setFrame (0);
      GameCanvas.spritesA [1].setFrame (0);
      // The title bar is drawn last, over the grid.
      GameCanvas.spritesB [2].paintModule (GameCanvas.graphics, 2, 34, 0, 0);
      GameCanvas.graphics.setColor (GameCanvas.colorA);
      GameCanvas.graphics.fillRect (0, 0, 34, 22);
      GameCanvas.graphics.fillRect (34, 0, 174, 13);
      GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [72], 17, -1, 17);
      GameCanvas.spritesA [3].drawString (GameCanvas.graphics, GameCanvas.strings [6], 42, 2, 0);
      GameCanvas.drawState ();
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
      if (GameCanvas.state == 0)
      {
        GameCanvas.showMenu (false);
      }
      if (GameCanvas.state == 8)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 9)
      {
        GameCanvas.finishStage (false);
      }
    }
  }



  /**
   * Fills a grid with numbers and hides an arithmetic sequence along a random walk of neighboring
   * cells; the player follows it from the start cell with direction keys, each step adding the
   * shown increment. A wrong direction ends the round, and the grid slides in and out like the
   * other sliding stages.
   */
  public static final void runNumberPath (int phase)
  {
    if (phase == 0)
    {
      // Slot map: 2 and 3 cell size, 18 and 19 pitch, 21 and 22 columns and rows, 23 cells, 26
      // steps done, 31 slide offset, 32 sign, 33 step size, 34 the largest value, 35 the start
      // value, 36 steps, 37 length, 45 on cell values, 70 on the sequence, 83 on path cells, 96 on
      // path directions, 108 to 111 a direction bag.
      GameCanvas.values = new int[112];
      GameCanvas.startLevel ();
      GameCanvas.values [1] = 0;
      GameCanvas.values [31] = 208;
      GameCanvas.values [5] = 0;
      GameCanvas.values [4] = 21;
      GameCanvas.values [6] = 208;
      // Board center: x is 208 >> 1 = 104, less 1 for an even width, giving 103; the area below
      // the 21-pixel title is 187 tall, so y is 93 + 21 = 114.
      GameCanvas.values [7] = 208 - GameCanvas.values [4] - GameCanvas.values [5];
      GameCanvas.values [8] = GameCanvas.values [6] >> 1;
      GameCanvas.values [9] = GameCanvas.values [7] >> 1;
      GameCanvas.values [10] = GameCanvas.values [6] % 2 == 0 ? GameCanvas.values [8] - 1 : GameCanvas.values [8];
      GameCanvas.values [11] = GameCanvas.values [7] % 2 == 0 ? GameCanvas.values [9] - 1 : GameCanvas.values [9];
      GameCanvas.values [11] += GameCanvas.values [4];
      GameCanvas.values [2] = 24;
      GameCanvas.values [3] = 24;
      GameCanvas.values [39] = 12;
      GameCanvas.values [40] = 12;
      GameCanvas.values [18] = GameCanvas.values [2] + 1;
      GameCanvas.values [19] = GameCanvas.values [3] + 1;
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [37] = 0;
      GameCanvas.values [38] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [38] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          // The intro count here lives in slot 0, which state 3 also overwrites with the level
          // row.
          GameCanvas.values [0] = (int)(GameCanvas.values [0] + GameCanvas.frameMillis);
          if (GameCanvas.values [0] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          // Maps power onto numberPathLevels rows 0 to 20. The high nibble is the step count, and the next
          // nibble with the low byte gives the bounds of the step size.
          GameCanvas.values [0] = GameCanvas.power * 20 / 100;
          short info = GameCanvas.numberPathLevels [GameCanvas.values [0]];
          GameCanvas.values [36] = (info >> 12) & 15;
          int ma1 = (info >> 8) & 15;
          int mi1 = info & 255;
          // When the step bounds span 10, randRange draws one value fewer and results from 10 up
          // are bumped by one, so 10 is skipped: bounds 8 and 12 give 8, 9, 11 or 12.
          if (ma1 <= 10 && mi1 >= 10)
          {
            GameCanvas.values [33] = GameCanvas.randRange (ma1, mi1 - 1);
            if (GameCanvas.values [33] >= 10)
            {
              GameCanvas.values [33]++;
            }
          }
          else
          {
            GameCanvas.values [33] = GameCanvas.randRange (ma1, mi1);
          }
          GameCanvas.values [37] = GameCanvas.values [36] + 1;
          // Values go up to 199 when steps times the upper bound exceed 90, else up to 99.
          GameCanvas.values [34] = GameCanvas.values [36] * mi1 > 90 ? 199 : 99;
          // The sign is -1 or 1, and the label combines it with the step size.
          GameCanvas.values [32] = (GameCanvas.random.nextInt () & 2147483647) % 2 == 0 ? -1 : 1;
          equationText = (GameCanvas.values [32] < 0 ? "-" : "+") + "" + GameCanvas.values [33];
          // The grid grows with the steps: columns 4 + steps / 8 and rows 3 + (steps + 1) / 6, so
          // 9 steps give 5 by 4.
          GameCanvas.values [21] = 4 + GameCanvas.values [36] / 8;
          GameCanvas.values [22] = 3 + (GameCanvas.values [36] + 1) / 6;
          GameCanvas.values [23] = GameCanvas.values [21] * GameCanvas.values [22];
          for (int z10 = 0; z10 < GameCanvas.values [23]; z10++)
          {
            GameCanvas.values [45 + z10] = -1;
          }
          GameCanvas.values [12] = GameCanvas.values [21] * GameCanvas.values [18];
          GameCanvas.values [13] = GameCanvas.values [22] * GameCanvas.values [19];
          // The grid is centered on the board center, and slot 41 is the y halfway between the
          // title bar and the grid, where the increment label goes.
          GameCanvas.values [16] = GameCanvas.values [10] - (GameCanvas.values [12] >> 1) + 1;
          GameCanvas.values [17] = GameCanvas.values [11] - (GameCanvas.values [13] >> 1) + 1;
          GameCanvas.values [41] = GameCanvas.values [4] + ((GameCanvas.values [17] - 1 - GameCanvas.values [4]) >> 1);
          // The start keeps the sequence within 0 to the largest value: rising sequences start
          // from 0 to max - total, falling ones add the total. Max 99 with 6 steps of 7 gives
          // total 42 and a start from 0 to 57, or 42 to 99 when falling.
          int totalStep = GameCanvas.values [36] * GameCanvas.values [33];
          int startRange = GameCanvas.values [34] - totalStep + 1;
          GameCanvas.values [35] = (GameCanvas.random.nextInt () & 2147483647) % startRange;
          if (GameCanvas.values [32] == -1)
          {
            GameCanvas.values [35] += totalStep;
          }
          for (int z11 = 0; z11 < GameCanvas.values [37]; z11++)
          {
            GameCanvas.values [70 + z11] = GameCanvas.values [35] + GameCanvas.values [33] * GameCanvas.values [32] * z11;
          }
          // A random start cell gets the first sequence value and is the first path cell.
          GameCanvas.values [28] = (GameCanvas.random.nextInt () & 2147483647) % GameCanvas.values [23];
          GameCanvas.values [83] = GameCanvas.values [28];
          GameCanvas.values [45 + GameCanvas.values [28]] = GameCanvas.values [70];
          int temx = 0;
          int temy = 0;
          int tex = 0;
          int tey = 0;
          int pre = 0;
          int x0 = 0;
          int rd = 4;
          int cnum = 0;
          int ros = 0;
          for (int z11 = 0; z11 < 4; z11++)
          {
            GameCanvas.values [108 + z11] = z11;
          }
          // Each step draws untried directions from the four-entry bag, 0 up, 1 right, 2 down, 3
          // left; off-grid or filled neighbors are skipped, and an empty bag sets slot 38 so state
          // 3 runs again.
          while (cnum < GameCanvas.values [36])
          {
            if (rd <= 0)
            {
              GameCanvas.values [38] = 1;
              break;
            }
            x0 = (GameCanvas.random.nextInt () & 2147483647) % rd;
            pre = GameCanvas.values [108 + x0];
            rd--;
            GameCanvas.values [108 + x0] = GameCanvas.values [108 + rd];
            GameCanvas.values [108 + rd] = pre;
            temx = GameCanvas.values [83 + cnum] % GameCanvas.values [21];
            temy = GameCanvas.values [83 + cnum] / GameCanvas.values [21];
            switch (pre)
            {
              case 0:
                if (temy == 0)
                {
                  continue;
                }
                tex = temx;
                tey = temy - 1;
                break;
              case 1:
                if (temx == GameCanvas.values [21] - 1)
                {
                  continue;
                }
                tex = temx + 1;
                tey = temy;
                break;
              case 2:
                if (temy == GameCanvas.values [22] - 1)
                {
                  continue;
                }
                tex = temx;
                tey = temy + 1;
                break;
              case 3:
                if (temx == 0)
                {
                  continue;
                }
                tex = temx - 1;
                tey = temy;
                break;
            }
            x0 = tey * GameCanvas.values [21] + tex;
            if (GameCanvas.values [45 + x0] != -1)
            {
              continue;
            }
            GameCanvas.values [96 + cnum] = pre;
            cnum++;
            GameCanvas.values [83 + cnum] = x0;
            GameCanvas.values [45 + x0] = GameCanvas.values [70 + cnum];
            rd = 4;
          }
          // Other cells get random values from 0 to the largest that are not in the sequence,
          // redrawing on a clash, so sequence values appear only along the path.
          for (int z11 = 0; z11 < GameCanvas.values [23]; z11++)
          {
            if (GameCanvas.values [45 + z11] == -1)
            {
              x0 = (GameCanvas.random.nextInt () & 2147483647) % (GameCanvas.values [34] + 1);
              for (int z12 = 0; z12 < GameCanvas.values [37]; z12++)
              {
                if (x0 != GameCanvas.values [70 + z12])
                {
                  continue;
                }
                ros = 1;
                break;
              }
              if (ros == 1)
              {
                ros = 0;
                z11--;
              }
              else
              {
                GameCanvas.values [45 + z11] = x0;
              }
            }
          }
          // A failed walk rebuilds on the next update; otherwise the grid slides in through state
          // 7.
          if (GameCanvas.values [38] == 1)
          {
            GameCanvas.values [38] = 0;
            GameCanvas.nextState = 3;
          }
          else
          {
            GameCanvas.targetTick = 0;
            GameCanvas.values [26] = 0;
            GameCanvas.nextState = 7;
          }
          break;
        }
        case 4:
        {
          // Each key first checks the grid edge and is ignored if it points off the grid;
          // otherwise it must match the stored direction for this step.
          int sds0 = GameCanvas.values [83 + GameCanvas.values [26]];
          if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0)
          {
            if ((GameCanvas.keysHeld & 16388) != 0)
            {
              if (sds0 / GameCanvas.values [21] != 0)
              {
                if (GameCanvas.values [96 + GameCanvas.values [26]] == 0)
                {
                  GameCanvas.values [26]++;
                }
                else
                {
                  GameCanvas.recordResult (false);
                  GameCanvas.nextState = 6;
                }
              }
            }
            else if ((GameCanvas.keysHeld & 65600) != 0)
            {
              if (sds0 % GameCanvas.values [21] != GameCanvas.values [21] - 1)
              {
                if (GameCanvas.values [96 + GameCanvas.values [26]] == 1)
                {
                  GameCanvas.values [26]++;
                }
                else
                {
                  GameCanvas.recordResult (false);
                  GameCanvas.nextState = 6;
                }
              }
            }
            else if ((GameCanvas.keysHeld & 131328) != 0)
            {
              if (sds0 / GameCanvas.values [21] != GameCanvas.values [22] - 1)
              {
                if (GameCanvas.values [96 + GameCanvas.values [26]] == 2)
                {
                  GameCanvas.values [26]++;
                }
                else
                {
                  GameCanvas.recordResult (false);
                  GameCanvas.nextState = 6;
                }
              }
            }
            else if ((GameCanvas.keysHeld & 32784) != 0 && sds0 % GameCanvas.values [21] != 0)
            {
              if (GameCanvas.values [96 + GameCanvas.values [26]] == 3)
              {
                GameCanvas.values [26]++;
              }
              else
              {
                GameCanvas.recordResult (false);
                GameCanvas.nextState = 6;
              }
            }
            // Completing every step records success.
            if (GameCanvas.values [26] >= GameCanvas.values [36])
            {
              GameCanvas.recordResult (true);
              GameCanvas.nextState = 5;
            }
          }
          break;
        }
        case 5:
        case 6:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 8;
          }
          break;
        case 7:
          if (GameCanvas.values [31] == 1)
          {
            GameCanvas.nextState = 4;
          }
          else
          {
            GameCanvas.values [31] = GameCanvas.values [31] >> 1;
          }
          break;
        case 8:
          if (GameCanvas.values [31] >= 208)
          {
            GameCanvas.values [31] = 208;
            GameCanvas.nextState = 3;
          }
          else
          {
            GameCanvas.values [31] = GameCanvas.values [31] << 1;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [3]);
      GameCanvas.drawState ();
      if (GameCanvas.state == 4 || GameCanvas.state == 5 || GameCanvas.state == 6 || GameCanvas.state == 7 || GameCanvas.state == 8)
      {
        // Even rows slide from the left and odd rows from the right, meeting in place at offset 1.
        int leftmin = 1 - GameCanvas.values [31];
        int rgs = GameCanvas.values [31] - 1;
        for (int z13 = 0; z13 < GameCanvas.values [23]; z13++)
        {
          int tem0 = (z13 / GameCanvas.values [21]) & 1;
          int tem1 = tem0 == 0 ? leftmin : rgs;
          GameCanvas.values [14] = GameCanvas.values [16] + (z13 % GameCanvas.values [21]) * GameCanvas.values [18] + tem1;
          GameCanvas.values [15] = GameCanvas.values [17] + (z13 / GameCanvas.values [21]) * GameCanvas.values [19];
          GameCanvas.graphics.setColor (15040144);
          GameCanvas.graphics.fillRect (GameCanvas.values [14] - 1, GameCanvas.values [15] - 1, GameCanvas.values [2] + 2, GameCanvas.values [3] + 2);
          GameCanvas.graphics.setColor (16777215);
          GameCanvas.graphics.fillRect (GameCanvas.values [14], GameCanvas.values [15], GameCanvas.values [2], GameCanvas.values [3]);
        }
        GameCanvas.graphics.setColor (11465646);
        // Cells already passed are filled in a second color.
        for (int z4 = 0; z4 < GameCanvas.values [26]; z4++)
        {
          int a10 = GameCanvas.values [83 + z4];
          int a20 = (a10 / GameCanvas.values [21]) & 1;
          int a30 = a20 == 0 ? leftmin : rgs;
          GameCanvas.values [14] = GameCanvas.values [16] + (a10 % GameCanvas.values [21]) * GameCanvas.values [18] + a30;
          GameCanvas.values [15] = GameCanvas.values [17] + (a10 / GameCanvas.values [21]) * GameCanvas.values [19];
          GameCanvas.graphics.fillRect (GameCanvas.values [14], GameCanvas.values [15], GameCanvas.values [2], GameCanvas.values [3]);
        }
        // The current cell is filled with the color from blend, and arrows are drawn on each side
        // that has a neighbor.
        int tb = GameCanvas.values [83 + GameCanvas.values [26]];
        int tb1 = (tb / GameCanvas.values [21]) & 1;
        int tb2 = tb1 == 0 ? leftmin : rgs;
        GameCanvas.graphics.setColor (GameCanvas.blend (16763904, 16711680));
        GameCanvas.values [14] = GameCanvas.values [16] + (tb % GameCanvas.values [21]) * GameCanvas.values [18] + tb2;
        GameCanvas.values [15] = GameCanvas.values [17] + (tb / GameCanvas.values [21]) * GameCanvas.values [19];
        GameCanvas.graphics.fillRect (GameCanvas.values [14], GameCanvas.values [15], GameCanvas.values [2], GameCanvas.values [3]);
        // The arrows bob one pixel on a one-second cycle taken from the system clock.
        int tb3 = System.currentTimeMillis () % 1000L > 500L ? 0 : -1;
        if (tb >= GameCanvas.values [21])
        {
          GameCanvas.spritesA [7].paintFrame (GameCanvas.graphics, 5, GameCanvas.values [14] + (GameCanvas.values [2] >> 1), GameCanvas.values [15] + 2 + tb3 - 1, 0, 0, 0);
        }
        if (tb < GameCanvas.values [23] - GameCanvas.values [21])
        {
          GameCanvas.spritesA [7].paintFrame (GameCanvas.graphics, 4, GameCanvas.values [14] + (GameCanvas.values [2] >> 1), GameCanvas.values [15] - 2 - tb3 + 24, 0, 0, 0);
        }
        if (tb % GameCanvas.values [21] != 0)
        {
          GameCanvas.spritesA [7].paintFrame (GameCanvas.graphics, 6, GameCanvas.values [14] + 2 + tb3 - 1, GameCanvas.values [15] + GameCanvas.values [40], 0, 0, 0);
        }
        if (tb % GameCanvas.values [21] != GameCanvas.values [21] - 1)
        {
          GameCanvas.spritesA [7].paintFrame (GameCanvas.graphics, 7, GameCanvas.values [14] - 2 - tb3 + GameCanvas.values [2], GameCanvas.values [15] + GameCanvas.values [40], 0, 0, 0);
        }
        GameCanvas.spritesA [1].setFrame (1);
        for (int z = 0; z < GameCanvas.values [23]; z++)
        {
          int gr10 = (z / GameCanvas.values [21]) & 1;
          int gr = gr10 == 0 ? leftmin : rgs;
          GameCanvas.values [14] = GameCanvas.values [16] + (z % GameCanvas.values [21]) * GameCanvas.values [18] + gr;
          GameCanvas.values [15] = GameCanvas.values [17] + (z / GameCanvas.values [21]) * GameCanvas.values [19];
          // Each cell's number is drawn at the cell's center, 12 pixels in.
          GameCanvas.spritesA [1].drawNumber (GameCanvas.graphics, GameCanvas.values [45 + z], GameCanvas.values [14] + GameCanvas.values [39], GameCanvas.values [15] + GameCanvas.values [40], 3);
        }
        GameCanvas.spritesA [2].setFrame (3);
        // The increment label follows the slide offset, centered near x 104.
        GameCanvas.spritesA [2].drawString (GameCanvas.graphics, equationText, 104 + rgs, GameCanvas.values [41], 3);
        GameCanvas.spritesA [1].setFrame (1);
        GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [157], 104, GameCanvas.values [15] + GameCanvas.values [3] * 3 / 2, 1);
      }
      else if (GameCanvas.state == 1)
      {
        GameCanvas.drawTimer ();
      }
      else if (GameCanvas.state == 0)
      {
        GameCanvas.showMenu (false);
      }
      else if (GameCanvas.state == 2)
      {
        GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
      if (GameCanvas.state == 5)
      {
        GameCanvas.finishStage (true);
      }
      else if (GameCanvas.state == 6)
      {
        GameCanvas.finishStage (false);
      }
    }
  }



  /**
   * Lines up pieces in groups sharing a color and shape, lets them drop behind a cover, removes
   * one piece of a chosen group while hidden, and asks which color-shape code lost a piece. The
   * choices mix the answer, codes of other groups and random unused codes; the row slides in,
   * waits a delay, drops in two stages, then takes the choice.
   */
  public static final void runVanishingAct (int phase)
  {
    if (phase == 0)
    {
      // Slot map: 11, 20 and 28 drop heights, 14 and 15 piece size, 29 pieces, 30 the original
      // count, 39 choices, 40 the delay, 43 groups, 45 the answer group, 52 cursor, 53 answer
      // code, 54 answer index, 55 slide offset, 60 on landed flags, 68 on y in 4096ths, 76 on
      // speeds, 84 on counts, 92 on shapes, 100 on colors, 122 on choice codes.
      GameCanvas.values = new int[128];
      GameCanvas.values [58] = 0;
      GameCanvas.startLevel ();
      GameCanvas.values [1] = 0;
      GameCanvas.values [55] = 208;
      GameCanvas.values [5] = 0;
      GameCanvas.values [4] = 21;
      GameCanvas.values [6] = 208 - (GameCanvas.values [4] + GameCanvas.values [5]);
      GameCanvas.values [7] = GameCanvas.values [6] / 2;
      GameCanvas.values [14] = 19;
      GameCanvas.values [15] = 19;
      GameCanvas.values [16] = GameCanvas.values [14] / 2;
      GameCanvas.values [21] = GameCanvas.values [14] + 2;
      GameCanvas.values [18] = 20 + GameCanvas.values [4];
      GameCanvas.values [11] = 52 + GameCanvas.values [4];
      GameCanvas.values [9] = GameCanvas.values [15] + 6;
      GameCanvas.values [25] = GameCanvas.values [18] + GameCanvas.values [15];
      GameCanvas.values [26] = 2;
      GameCanvas.values [20] = 82 + GameCanvas.values [4];
      GameCanvas.values [28] = 139 + GameCanvas.values [4];
      GameCanvas.setScreen (2, 0);
      GameCanvas.values [56] = 0;
      GameCanvas.values [57] = 3999;
    }
    if (phase == 1)
    {
      GameCanvas.state = GameCanvas.nextState;
      if (GameCanvas.state != 1)
      {
        if (GameCanvas.updateState ())
        {
          GameCanvas.nextState = 1;
          GameCanvas.state = 1;
          GameCanvas.values [57] = 0;
          GameCanvas.drawSpriteAt (-5, -5);
          GameCanvas.saveLevel ();
        }
        GameCanvas.tickTimer ();
      }
      switch (GameCanvas.state)
      {
        case 0:
          if (GameCanvas.cancelPrompt ())
          {
            GameCanvas.nextState = 2;
          }
          break;
        case 1:
          GameCanvas.values [57] = (int)(GameCanvas.values [57] + GameCanvas.frameMillis);
          if (GameCanvas.values [57] < 1500 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0)
          {
            break;
          }
          GameCanvas.hasQueued ();
          break;
        case 2:
          if (GameCanvas.updateTimer ())
          {
            GameCanvas.nextState = 3;
          }
          break;
        case 3:
        {
          GameCanvas.values [0] = GameCanvas.power * 20 / 100;
          // patternIndex gives each level's range of patternTable rows; a row packs the piece
          // count in bits 8 to 11, the group count in bits 4 to 7 and a delayTable index plus one
          // in bits 0 to 3.
          int pattern = GameCanvas.randRange (GameCanvas.patternIndex [GameCanvas.values [0]], GameCanvas.patternIndex [GameCanvas.values [0] + 1] - 1);
          short info = GameCanvas.patternTable [pattern];
          GameCanvas.values [29] = (info >> 8) & 15;
          GameCanvas.values [30] = GameCanvas.values [29];
          GameCanvas.values [43] = (info >> 4) & 15;
          GameCanvas.values [40] = GameCanvas.delayTable [(info & 15) - 1];
          for (int z = 0; z < GameCanvas.values [29]; z++)
          {
            // Each piece falls at 62 pixels per second.
            GameCanvas.values [76 + z] = 62;
          }
          // spread the pieces over the groups, at most three per group
          int openGroups = GameCanvas.values [43];
          // The first pieces give every group one; each later piece joins a random open group, and
          // a group reaching three swaps to the end of the open range and closes.
          for (int z = 0; z < GameCanvas.values [29]; z++)
          {
            if (z < GameCanvas.values [43])
            {
              GameCanvas.values [84 + z] = 1;
            }
            else
            {
              int group = GameCanvas.randRange (0, openGroups - 1);
              GameCanvas.values [84 + group]++;
              if (GameCanvas.values [84 + group] == 3)
              {
                GameCanvas.values [32] = GameCanvas.values [84 + group];
                GameCanvas.values [84 + group] = GameCanvas.values [84 + openGroups - 1];
                GameCanvas.values [84 + openGroups - 1] = GameCanvas.values [32];
                openGroups--;
              }
            }
          }
          // Group counts are shuffled across the group indices.
          for (int z = 0; z < GameCanvas.values [43]; z++)
          {
            GameCanvas.values [32] = GameCanvas.values [84 + z];
            GameCanvas.values [31] = (GameCanvas.random.nextInt () & 2147483647) % GameCanvas.values [43];
            GameCanvas.values [84 + z] = GameCanvas.values [84 + GameCanvas.values [31]];
            GameCanvas.values [84 + GameCanvas.values [31]] = GameCanvas.values [32];
          }
          // Colors come from a shuffled list of 0 to 4, with group z taking entry z % 5, so more
          // than five groups repeat colors.
          for (int z = 0; z < 5; z++)
          {
            GameCanvas.values [108 + z] = z;
          }
          for (int z = 0; z < 5; z++)
          {
            GameCanvas.values [32] = GameCanvas.values [108 + z];
            GameCanvas.values [31] = (GameCanvas.random.nextInt () & 2147483647) % 5;
            GameCanvas.values [108 + z] = GameCanvas.values [108 + GameCanvas.values [31]];
            GameCanvas.values [108 + GameCanvas.values [31]] = GameCanvas.values [32];
          }
          for (int z = 0; z < GameCanvas.values [43]; z++)
          {
            GameCanvas.values [100 + z] = GameCanvas.values [108 + z % 5];
          }
          // Shapes come from a shuffled list of 0 to 13 the same way, so up to 14 groups have
          // different shapes.
          for (int z = 0; z < 14; z++)
          {
            GameCanvas.values [108 + z] = z;
          }
          for (int z = 0; z < 14; z++)
          {
            GameCanvas.values [32] = GameCanvas.values [108 + z];
            GameCanvas.values [31] = (GameCanvas.random.nextInt () & 2147483647) % 14;
            GameCanvas.values [108 + z] = GameCanvas.values [108 + GameCanvas.values [31]];
            GameCanvas.values [108 + GameCanvas.values [31]] = GameCanvas.values [32];
          }
          for (int z = 0; z < GameCanvas.values [43]; z++)
          {
            GameCanvas.values [92 + z] = GameCanvas.values [108 + z % 14];
          }
          GameCanvas.values [45] = GameCanvas.randRange (0, GameCanvas.values [43] - 1);
          int answerColor = GameCanvas.values [100 + GameCanvas.values [45]];
          int answerShape = GameCanvas.values [92 + GameCanvas.values [45]];
          // The answer code is color * 14 + shape, so color 2 and shape 5 give 33; codes run from
          // 0 to 69.
          GameCanvas.values [53] = answerColor * 14 + answerShape;
          // Choices are the piece count + 1, capped at 6; up to choices - 1 are group codes and
          // the rest random. 4 pieces in 3 groups give 5 choices, 3 from groups and 2 random.
          GameCanvas.values [39] = 6 < GameCanvas.values [29] + 1 ? 6 : GameCanvas.values [29] + 1;
          GameCanvas.values [46] = GameCanvas.values [43] < GameCanvas.values [39] - 1 ? GameCanvas.values [43] : GameCanvas.values [39] - 1;
          GameCanvas.values [47] = GameCanvas.values [39] - GameCanvas.values [46];
          int others = 0;
          for (int z = 0; z < GameCanvas.values [43]; z++)
          {
            if (z != GameCanvas.values [45])
            {
              GameCanvas.values [108 + others] = z;
              others++;
            }
          }
          // Other groups are drawn without repeats from the list in slots 108 on, the answer group
          // is added last, and the group indices are turned into codes.
          GameCanvas.values [48] = 0;
          GameCanvas.values [49] = 0;
          GameCanvas.values [50] = 0;
          GameCanvas.values [51] = GameCanvas.values [43] - 1;
          while (GameCanvas.values [50] < GameCanvas.values [46] - 1)
          {
            GameCanvas.values [48] = (GameCanvas.random.nextInt () & 2147483647) % GameCanvas.values [51];
            GameCanvas.values [49] = GameCanvas.values [108 + GameCanvas.values [48]];
            GameCanvas.values [122 + GameCanvas.values [50]] = GameCanvas.values [49];
            GameCanvas.values [50]++;
            GameCanvas.values [51]--;
            GameCanvas.values [108 + GameCanvas.values [48]] = GameCanvas.values [108 + GameCanvas.values [51]];
          }
          GameCanvas.values [122 + GameCanvas.values [50]] = GameCanvas.values [45];
          for (int z = 0; z < GameCanvas.values [46]; z++)
          {
            int group = GameCanvas.values [122 + z];
            int color = GameCanvas.values [100 + group];
            int shape = GameCanvas.values [92 + group];
            GameCanvas.values [122 + z] = color * 14 + shape;
          }
          // Random codes from 0 to 69 are added only when not already among the choices.
          for (int z = 0; z < GameCanvas.values [47]; z++)
          {
            GameCanvas.values [31] = GameCanvas.values [46] + z;
            GameCanvas.values [32] = (GameCanvas.random.nextInt () & 2147483647) % 70;
            int taken = 0;
            for (int z2 = 0; z2 < GameCanvas.values [31]; z2++)
            {
              if (GameCanvas.values [122 + z2] == GameCanvas.values [32])
              {
                taken = 1;
                break;
              }
            }
            if (taken == 1)
            {
              z--;
            }
            else
            {
              GameCanvas.values [122 + GameCanvas.values [31]] = GameCanvas.values [32];
            }
          }
          for (int z = 0; z < GameCanvas.values [39]; z++)
          {
            GameCanvas.values [32] = GameCanvas.values [122 + z];
            GameCanvas.values [31] = (GameCanvas.random.nextInt () & 2147483647) % GameCanvas.values [39];
            GameCanvas.values [122 + z] = GameCanvas.values [122 + GameCanvas.values [31]];
            GameCanvas.values [122 + GameCanvas.values [31]] = GameCanvas.values [32];
          }
          // After the shuffle the answer's index is found by its code.
          for (int z = 0; z < GameCanvas.values [39]; z++)
          {
            if (GameCanvas.values [122 + z] == GameCanvas.values [53])
            {
              GameCanvas.values [54] = z;
              break;
            }
          }
          GameCanvas.values [1] = 0;
          // The cursor starts on the middle choice, (choices - 1) / 2.
          GameCanvas.values [52] = (GameCanvas.values [39] - 1) / 2;
          for (int z = 0; z < GameCanvas.values [29]; z++)
          {
            GameCanvas.values [60 + z] = 0;
            // Every piece starts at the y in slot 18, scaled by 4096: 41 becomes 167936.
            GameCanvas.values [68 + z] = GameCanvas.values [18] * 4096;
          }
          GameCanvas.nextState = 9;
          break;
        }
        case 4:
          GameCanvas.values [42] = 0;
          for (int z = 0; z < GameCanvas.values [29]; z++)
          {
            if (GameCanvas.values [60 + z] == 0)
            {
              // Moves each piece by frame ms * speed * 4096 / 1000, so 50 ms at 62 pixels per
              // second adds 12697, about 3.1 pixels, until it reaches the height in slot 11; slot
              // 42 counts landed pieces.
              GameCanvas.values [68 + z] = (int)(GameCanvas.values [68 + z] + GameCanvas.frameMillis * GameCanvas.values [76 + z] * 4096L / 1000L);
              if (GameCanvas.values [68 + z] >= GameCanvas.values [11] * 4096)
              {
                GameCanvas.values [68 + z] = GameCanvas.values [11] * 4096;
                GameCanvas.values [60 + z] = 1;
                GameCanvas.values [42]++;
              }
            }
            else
            {
              GameCanvas.values [42]++;
            }
          }
          if (GameCanvas.values [42] >= GameCanvas.values [29])
          {
            for (int z = 0; z < GameCanvas.values [29]; z++)
            {
              GameCanvas.values [60 + z] = 0;
            }
            // After all land, one piece of the answer group is removed; a group with a single
            // piece is dropped and the later groups shift down.
            if (GameCanvas.values [84 + GameCanvas.values [45]] > 1)
            {
              GameCanvas.values [29]--;
              GameCanvas.values [84 + GameCanvas.values [45]]--;
            }
            else
            {
              GameCanvas.values [29]--;
              GameCanvas.values [43]--;
              for (int z = GameCanvas.values [45]; z < GameCanvas.values [43]; z++)
              {
                GameCanvas.values [84 + z] = GameCanvas.values [84 + z + 1];
                GameCanvas.values [100 + z] = GameCanvas.values [100 + z + 1];
                GameCanvas.values [92 + z] = GameCanvas.values [92 + z + 1];
              }
            }
            GameCanvas.nextState = 5;
          }
          break;
        case 5:
          // The second drop takes the pieces to the height in slot 20, then the choice state
          // starts.
          GameCanvas.values [42] = 0;
          for (int z = 0; z < GameCanvas.values [29]; z++)
          {
            if (GameCanvas.values [60 + z] == 0)
            {
              GameCanvas.values [68 + z] = (int)(GameCanvas.values [68 + z] + GameCanvas.frameMillis * GameCanvas.values [76 + z] * 4096L / 1000L);
              if (GameCanvas.values [68 + z] >= GameCanvas.values [20] * 4096)
              {
                GameCanvas.values [68 + z] = GameCanvas.values [20] * 4096;
                GameCanvas.values [60 + z] = 1;
                GameCanvas.values [42]++;
              }
            }
            else
            {
              GameCanvas.values [42]++;
            }
          }
          if (GameCanvas.values [42] >= GameCanvas.values [29])
          {
            GameCanvas.values [1] = 0;
            GameCanvas.targetTick = 0;
            GameCanvas.nextState = 6;
          }
          break;
        case 6:
          if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0)
          {
            int act = 12;
            // Two masks move the cursor over the choices with wraparound; confirm compares it with
            // the answer index.
            if ((GameCanvas.keysHeld & 65600) != 0)
            {
              act = 11;
              if (++GameCanvas.values [52] >= GameCanvas.values [39])
              {
                GameCanvas.values [52] = 0;
              }
            }
            else if ((GameCanvas.keysHeld & 32784) != 0)
            {
              act = 11;
              if (--GameCanvas.values [52] < 0)
              {
                GameCanvas.values [52] = GameCanvas.values [39] - 1;
              }
            }
            else if ((GameCanvas.keysHeld & 262176) != 0)
            {
              act = -1;
              if (GameCanvas.values [52] == GameCanvas.values [54])
              {
                GameCanvas.recordResult (true);
                GameCanvas.nextState = 7;
              }
              else
              {
                GameCanvas.recordResult (false);
                GameCanvas.nextState = 8;
              }
            }
            // Unlike most stages, this prompt test does not check actionKind.
            if (GameCanvas.stateTimeLimit - GameCanvas.stateElapsed / 1000 > 15 && act == 12)
            {
              GameCanvas.setPrompt (act);
            }
          }
          break;
        case 7:
        case 8:
          if (GameCanvas.pulseReady ())
          {
            GameCanvas.nextState = 10;
          }
          break;
        case 9:
          // Slide in: the offset halves until 1, then the delay in state 11 starts.
          if (GameCanvas.values [55] == 1)
          {
            GameCanvas.nextState = 11;
          }
          else
          {
            GameCanvas.values [55] = GameCanvas.values [55] >> 1;
          }
          break;
        case 10:
          if (GameCanvas.values [55] >= 208)
          {
            GameCanvas.values [55] = 208;
            GameCanvas.nextState = 3;
          }
          else
          {
            GameCanvas.values [55] = GameCanvas.values [55] << 1;
          }
          break;
        case 11:
          // Waits slot 40 ms before the pieces start to drop.
          if (GameCanvas.values [1] < GameCanvas.values [40])
          {
            GameCanvas.values [1] = (int)(GameCanvas.values [1] + GameCanvas.frameMillis);
          }
          else
          {
            GameCanvas.values [1] = 0;
            GameCanvas.nextState = 4;
          }
          break;
      }
    }
    if (phase == 2)
    {
      GameCanvas.drawTitle (GameCanvas.graphics, GameCanvas.strings [7]);
      GameCanvas.drawState ();
      if (GameCanvas.state != 2 && GameCanvas.state != 1 && GameCanvas.state != 0)
      {
        GameCanvas.graphics.setColor (10721872);
        GameCanvas.graphics.fillRect (0, GameCanvas.values [28] - 2, 208, GameCanvas.values [15] + 4);
        if (GameCanvas.state == 11 || GameCanvas.state == 4)
        {
          // In states 11 and 4 a cover row of frame 1 is drawn across the original piece count at
          // the height in slot 28.
          for (int z = 0; z < GameCanvas.values [30]; z++)
          {
            GameCanvas.values [24] = GameCanvas.values [38] + (GameCanvas.values [14] + 1) * z - 1;
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 1, GameCanvas.values [24], GameCanvas.values [28] - 1, 0, 0, 0);
          }
        }
        // Pieces are packed with 1-pixel gaps and centered: 5 pieces of width 19 span 4 + 95 = 99
        // and start at (208 - 99) / 2 = 54, moved by the slide offset.
        GameCanvas.values [34] = (GameCanvas.values [29] - 1) * 1 + GameCanvas.values [29] * GameCanvas.values [14];
        GameCanvas.values [37] = (208 - GameCanvas.values [34]) / 2;
        if (GameCanvas.state == 10)
        {
          GameCanvas.values [37] += GameCanvas.values [55] - 1;
        }
        else
        {
          GameCanvas.values [37] += 1 - GameCanvas.values [55];
        }
        int slot = 0;
        for (int group = 0; group < GameCanvas.values [43]; group++)
        {
          int count = GameCanvas.values [84 + group];
          int color = GameCanvas.values [100 + group];
          int shape = GameCanvas.values [92 + group];
          GameCanvas.sprites [1].setFrame (color);
          GameCanvas.values [33] = shape;
          for (int k = 0; k < count; k++)
          {
            GameCanvas.values [35] = GameCanvas.values [37] + (GameCanvas.values [14] + 1) * slot;
            GameCanvas.values [36] = GameCanvas.values [68 + slot] / 4096;
            // While a piece is above slot 25 during the delay and first drop, frame 0 is drawn 7
            // pixels to its right at that height.
            if ((GameCanvas.state == 11 || GameCanvas.state == 4) && GameCanvas.values [36] < GameCanvas.values [25])
            {
              GameCanvas.values [24] = GameCanvas.values [35] + GameCanvas.values [16] - GameCanvas.values [26];
              GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 0, GameCanvas.values [24], GameCanvas.values [25], 0, 0, 0);
            }
            GameCanvas.sprites [1].paintFrame (GameCanvas.graphics, GameCanvas.values [33], GameCanvas.values [35], GameCanvas.values [36], 0, 0, 0);
            slot++;
          }
        }
        if (GameCanvas.state != 2)
        {
          // The bar is frame 1 segments between end frames 2 and 3, sized by the original count
          // and centered vertically in the 25-pixel band from slot 11.
          GameCanvas.graphics.setColor (8480652);
          GameCanvas.graphics.fillRect (0, GameCanvas.values [11], 208, GameCanvas.values [9]);
          GameCanvas.values [34] = (GameCanvas.values [30] - 1) * 1 + GameCanvas.values [30] * GameCanvas.values [14];
          GameCanvas.values [38] = (208 - GameCanvas.values [34]) / 2;
          GameCanvas.values [13] = GameCanvas.values [11] + (GameCanvas.values [9] - 22) / 2;
          GameCanvas.values [12] = GameCanvas.values [38] - 1 - 1;
          GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 2, GameCanvas.values [12], GameCanvas.values [13], 0, 0, 0);
          for (int z = 0; z < GameCanvas.values [30]; z++)
          {
            GameCanvas.values [12] = GameCanvas.values [38] + (GameCanvas.values [14] + 1) * z - 1;
            GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 1, GameCanvas.values [12], GameCanvas.values [13], 0, 0, 0);
          }
          GameCanvas.values [12] = GameCanvas.values [38] + (GameCanvas.values [14] + 1) * GameCanvas.values [30] - 1;
          GameCanvas.sprites [0].paintFrame (GameCanvas.graphics, 3, GameCanvas.values [12], GameCanvas.values [13], 0, 0, 0);
        }
        if (GameCanvas.state == 6 || GameCanvas.state == 7 || GameCanvas.state == 8 || GameCanvas.state == 10)
        {
          // The choice row is centered like the pieces and slides out with the offset in state 10.
          GameCanvas.values [34] = (GameCanvas.values [39] - 1) * 1 + GameCanvas.values [39] * GameCanvas.values [14];
          GameCanvas.values [37] = (208 - GameCanvas.values [34]) / 2;
          GameCanvas.values [37] += GameCanvas.values [55] - 1;
          for (int z = 0; z < GameCanvas.values [39]; z++)
          {
            GameCanvas.values [35] = GameCanvas.values [37] + (GameCanvas.values [14] + 1) * z;
            GameCanvas.values [36] = GameCanvas.values [28];
            int code = GameCanvas.values [122 + z];
            int color = code / 14;
            int shape = code % 14;
            if (GameCanvas.state != 10 && z == GameCanvas.values [52])
            {
              GameCanvas.graphics.setColor (4124462);
              GameCanvas.graphics.fillRect (GameCanvas.values [35] - 1, GameCanvas.values [36] - 1, GameCanvas.values [14] + 2, GameCanvas.values [15] + 2);
              GameCanvas.drawArrow (GameCanvas.spritesA [5], 0, GameCanvas.values [35] + (GameCanvas.values [14] >> 1), GameCanvas.values [36] + GameCanvas.values [15] + 1 + 8 + 1, 0, 2, 8);
              GameCanvas.drawArrow (GameCanvas.spritesA [5], 1, GameCanvas.values [35] + (GameCanvas.values [14] >> 1), GameCanvas.values [36] - 1 - 8 - 1, 0, -2, 8);
            }
            GameCanvas.sprites [1].setFrame (color);
            GameCanvas.values [33] = shape;
            GameCanvas.sprites [1].paintFrame (GameCanvas.graphics, GameCanvas.values [33], GameCanvas.values [35], GameCanvas.values [36], 0, 0, 0);
          }
          if (GameCanvas.state == 6)
          {
            // Side arrows beside the choice row during the choice.
            int arrowY = GameCanvas.values [36] + GameCanvas.values [16];
            GameCanvas.drawArrow (GameCanvas.spritesA [5], 2, 200, arrowY, -2, 0, 8);
            GameCanvas.drawArrow (GameCanvas.spritesA [5], 3, 7, arrowY, 2, 0, 8);
          }
        }
        GameCanvas.spritesA [1].setFrame (1);
        GameCanvas.spritesA [1].drawString (GameCanvas.graphics, GameCanvas.strings [158], 104, GameCanvas.values [28] - 16, 33);
      }
      else if (GameCanvas.state == 1)
      {
        GameCanvas.drawTimer ();
      }
      else if (GameCanvas.state == 0)
      {
        GameCanvas.showMenu (false);
      }
      else
      {
        GameCanvas.drawTimeLeft (GameCanvas.timerLeft);
      }
      if (GameCanvas.gameMode != 0 || GameCanvas.state > 0)
      {
        GameCanvas.drawHud ();
      }
      if (GameCanvas.state == 7)
      {
        GameCanvas.finishStage (true);
        return;
      }
      if (GameCanvas.state == 8)
      {
        GameCanvas.finishStage (false);
      }
    }
  }
}
