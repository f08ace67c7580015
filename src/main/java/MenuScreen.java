/*
 * Drives a set of numbered menu screens. loadScreen fills labels and the layout fields for one
 * screen, either building the level list from ThievesDenCanvas progress or parsing the resource
 * "/m". update is polled once per frame: it consumes the key flags held on ThievesDenCanvas, moves
 * the selection and returns an action code. paint draws the title, the soft-key hints and a
 * clipped list, easing scrollPos toward the scrollTarget that update sets. labels[0] holds the
 * title and the rows are labels[1..itemCount], so selectedIndex i is drawn from labels[i+1].
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
  /**
   * Glyph height per font, indexed by fontIndex like rowSpacings; fontIndex 0 uses 16 and 1 uses
   * 11.
   */
  private final int[] fontHeights = { 16, 11 };
  /**
   * Vertical distance between list rows per font: 20 px for font 0 and 15 px for font 1.
   */
  private final int[] rowSpacings = { 20, 15 };
  /**
   * Frames left before up or down can move the selection again; reset to 4 on each move.
   */
  int keyRepeatDelay;
  /**
   * Frames left before back, menu or select is accepted again; set to 10 after each such action.
   */
  int actionCooldown;
  char[] textBuffer = new char[1350];
  ThievesDenCanvas canvas = null;
  int fontIndex;
  int selectedIndex;
  int itemCount;
  /**
   * Layout kind read from the resource: back is ignored at 0, and 2 marks a text page with no
   * highlighted row and no confirm key. The word-wrapped kind 4 is turned into 2 once parsed.
   */
  int kind;
  String[] labels = new String[400];
 
  /**
   * Current vertical scroll offset in pixels (zero or negative), moved toward scrollTarget by
   * paint.
   */
  int scrollPos;
  int scrollTarget;
  int screenId = 10;
  int prevScreenId;

  /**
   * Guards paint against re-entry while a frame is being drawn.
   */
  boolean painting = false;
  byte[] readBuf = new byte[1];

  static int topMargin = 44;
  static int bottomLimit = 168;
  /**
   * Height of the list clip area: 168 - 44 = 124 px.
   */
  static int listHeight = bottomLimit - topMargin;

  /**
   * fonts[0] is system bold medium for titles, and fonts[1] is monospace bold small.
   */
  Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL) };

  public MenuScreen(ThievesDenCanvas owner) {
    canvas = owner;
  }

  public final void loadScreen(int newScreen)
  {
    // Reloading the same screen keeps the scroll, the selection and the labels, so the settings
    // toggle can rebuild its labels in place.
    if (newScreen != screenId) {
      prevScreenId = screenId;
      screenId = newScreen;
      scrollPos = 0;
      scrollTarget = 0;
      selectedIndex = 0;

      for (int i = 0; i < 400; i++)
        labels[i] = null;
      System.gc();
    }

    if (newScreen == 5) {
      labels[0] = "选 关";
      // Entries run from 1 up to savedProgress + 1, or all ten when cheatUnlocked is set, and are
      // capped at ten.
      for (int j = 0; (j < ThievesDenCanvas.savedProgress + 1 | ThievesDenCanvas.cheatUnlocked) && j < 10; j++)
        labels[(j + 1)] = (new StringBuffer().append("第").append(j + 1).append("关").toString());
      itemCount = (ThievesDenCanvas.cheatUnlocked ? 10 : levelsOpen());
      if (itemCount > 10) {
        itemCount = 10;
      }
      selectedIndex = 0;
      // Pre-selects the last open level and scrolls with the current fontIndex so it stays
      // visible. With font 0, row 5 gives 44+16+100+0+10 = 170 > 168, so scrollTarget drops to
      // -20. scrollPos is then copied so the view starts there without easing.
      while (selectedIndex < itemCount - 1)
      {
        selectedIndex += 1;
        if (topMargin + fontHeights[fontIndex] + 
          selectedIndex * rowSpacings[fontIndex] + 
          scrollTarget + (rowSpacings[fontIndex] >> 1) > 
          bottomLimit) {
          scrollTarget -= rowSpacings[fontIndex];
        }
      }
      scrollPos = scrollTarget;
      kind = 1; return;
    }
    InputStream in = null;
    try
    {
      // "/m" begins with a table of little-endian 16-bit skips, one per screen
      (in = getClass().getResourceAsStream("/m")).skip(newScreen * 2);
      // The two table bytes form a little-endian offset counted from just after the entry. For
      // example, screen 3 skips 6, reads 0x10 and 0x00, and skips 16 more.
      in.skip(in.read() + (in
        .read() << 8));
      kind = (in.read() - '0');
      in.read(readBuf);
      // A header without '/' returns here, before the cooldowns at the end are reset.
      if (readBuf[0] != '/') {
        return;
      }
      // The header is kind, '/', a one- or two-digit item count, '/', a font digit and '/'. For
      // example, "2/12/1/" gives kind 2, 12 items and font 1.
      itemCount = (in.read() - '0');
      in.read(readBuf);
      if (readBuf[0] != '/') {
        // Two-digit count: the second digit is folded in and the following '/' is consumed.
        itemCount *= 10;
        itemCount += readBuf[0] - '0';
        in.read(readBuf);
      }
      fontIndex = (in.read() - '0');

      in.read(readBuf);
      if (readBuf[0] != '/') {
        return;
      }
      for (int i = 0; i < itemCount; i++)
      {
        int m = 0; int k = 0;
        char ch;
        if ((kind == 4) && (i == 1)) {
          // Word-wrap the body text to 128 pixels: '&' forces a line break, '/' ends the text
          fontIndex = 1;

          while (true) {
            // Non-separator characters accumulate in textBuffer; m is the fill length and k is the
            // last break point that still fit.
            if (((ch = (char)in.read()) != '/') && (ch != '&') && (ch != ' ')) {
              textBuffer[(m++)] = ch;
              continue;
            }
            if (ch == '\\') {
              ch = '/';
            }
            if (ch == ' ') {
              // A space is kept in the line, then the width check below decides whether it becomes
              // the new break point.
              textBuffer[(m++)] = ch;
            }
            if (ch == '/')
            {
              // End of text: the remainder becomes one row, or two split at the last fitting
              // space. The page then turns into a kind 2 text page whose itemCount is the rows
              // produced.
              if (k == 0) {
                labels[(i++)] = new String(textBuffer, 0, m);
              } else {
                labels[(i++)] = new String(textBuffer, 0, k);

                labels[(i++)] = new String(textBuffer, k, m - k);
              }
              itemCount = i; kind = 2;
              break;
            }
            if (ch == '&') {
              // A forced break flushes the buffer as one row when it fits, and otherwise splits it
              // at k.
              if (fonts[fontIndex].charsWidth(textBuffer, 0, m) < 128)
              {
                labels[(i++)] = new String(textBuffer, 0, m);
              }
              else
              {
                labels[(i++)] = new String(textBuffer, 0, k);

                labels[(i++)] = new String(textBuffer, k, m - k);
              }

              k = m = 0;
              continue;
            }
            if (fonts[fontIndex].charsWidth(textBuffer, 0, m) < 128)
            {
              k = m;
              continue;
            }

            // The text passed 128 px: the part before k becomes a row and the overflow is shifted
            // to the start of the buffer.
            labels[(i++)] = new String(textBuffer, 0, k);

            int j = 0; for (;
              j < m - k; j++) {
              textBuffer[j] = textBuffer[(j + k)];
            }
            m -= k;
            k = 0;
          }
          // The word-wrapped body consumes all remaining rows, so the item loop stops here.
          break;
        } else {
          while ((ch = (char)in.read()) != '/') {
            textBuffer[m] = ch;
            m++;
          }
          labels[i] = new String(textBuffer, 0, m);
          System.gc();
        }
      }
      System.gc();
      // Drops the title from the count so itemCount is the number of selectable rows.
      itemCount -= 1;

      // Entered from screen 1, the settings list has one row fewer. The sound label is rebuilt
      // from ThievesDenCanvas.settings[0].
      if (screenId == 2) {
        if (prevScreenId == 1) {
          itemCount -= 1;
        }
        for (int i = 0; i < 1; i++)
        {
          labels[(i + 1)] = "声音 ";
          labels[(i + 1)] = (new StringBuffer()
            .append(labels[(i + 1)])
            .append(ThievesDenCanvas.settings[i] ? " 开" : " 关")
            .toString());
        }
      }
    } catch (Exception e) { System.out.println(e); }
    finally { try { in.close(); } catch (Exception e) {} }

    actionCooldown = 10;
    keyRepeatDelay = 4;
  }

  private static int levelsOpen() {
    return ThievesDenCanvas.savedProgress + 1;
  }

  /**
   * Returns 0 for no action, 100 for back from screen 1, 1 for continue on screen 1 or for leaving
   * settings, 1 to 10 for a chosen level, and 999 for the exit entries.
   */
  public final int update() {
    if (keyRepeatDelay > 0) {
      keyRepeatDelay -= 1;
    }
    if (actionCooldown > 0) {
      actionCooldown -= 1;
    }
    if ((ThievesDenCanvas.backHeld) && (kind != 0) && (actionCooldown == 0)) {
      ThievesDenCanvas.backHeld = false;
      actionCooldown = 10;
      if (screenId == 1) {
        return 100;
      }
      // loadScreen stores the screen being left in prevScreenId, so the check below tests whether
      // settings was the screen just closed.
      loadScreen(prevScreenId);
      if (prevScreenId == 2) {
        return 1;
      }
    }
    if (((ThievesDenCanvas.menuHeld) || (ThievesDenCanvas.selectHeld)) && 
      (kind != 2) && (actionCooldown == 0)) {
      ThievesDenCanvas.menuHeld = false;
      ThievesDenCanvas.selectHeld = false;
      actionCooldown = 10;
      if (screenId == 2)
      {
        // Flips the chosen setting, saves it, and reloads the same id so the labels are rebuilt
        // without resetting the selection.
        ThievesDenCanvas.settings[selectedIndex] = !ThievesDenCanvas.settings[selectedIndex];
        ThievesDenCanvas.persistData(false);
        loadScreen(screenId);
        return 0;
      }if (screenId == 5) {
        // Level rows are zero-based, so row 0 returns level 1.
        return selectedIndex + 1;
      }
      if (screenId == 0) {
        // Screen 0 rows open level select, settings (2), help (3) and about (4); row 4 returns
        // 999.
        if (selectedIndex == 0) {
          loadScreen(5);
        } else if (selectedIndex == 1) {
          loadScreen(2);
        } else if (selectedIndex == 2) {
          loadScreen(3);
        } else if (selectedIndex == 3) {
          loadScreen(4);
        } else if (selectedIndex == 4) {
          return 999;
        } else {
          return 0;
        }
      }if (screenId == 1) {
        // Screen 1 has an extra first row that returns 1, and its remaining rows are shifted down
        // by one.
        if (selectedIndex == 0) {
          return 1;
        }
        if (selectedIndex == 1) {
          loadScreen(5);
        } else if (selectedIndex == 2) {
          loadScreen(2);
        } else if (selectedIndex == 3) {
          loadScreen(3);
        } else if (selectedIndex == 4) {
          loadScreen(4);
        } else if (selectedIndex == 5) {
          return 999;
        } else {
          return 0;
        }
      }
    }
    if ((ThievesDenCanvas.downHeld) && (keyRepeatDelay == 0)) {
      keyRepeatDelay = 4;
      if (kind != 2) {
        // Scrolls by one row when the new row's midpoint would pass bottomLimit. With font 1 that
        // first happens at row 8: 44+11+120+7 = 182 > 168.
        if (selectedIndex < itemCount - 1)
        {
          selectedIndex += 1;
          if (topMargin + fontHeights[fontIndex] + 
            selectedIndex * rowSpacings[fontIndex] + 
            scrollTarget + (rowSpacings[fontIndex] >> 1) > 
            bottomLimit)
            scrollTarget -= rowSpacings[fontIndex];
        }
      }
      else
      {
        // Text pages: each step advances until the view has to scroll by one row
        int i = (screenId == 3) ? 6 : 1;
        for (int j = 0; j < i; j++)
          while (true)
          {
            // Text pages test row selectedIndex + 1, so they scroll one row earlier than lists.
            // Each pass ends after one scroll, and help (screen 3) repeats this six times per key
            // press.
            if (selectedIndex >= itemCount - 1)
              break;
            selectedIndex += 1;
            if (topMargin + fontHeights[fontIndex] + 
              (selectedIndex + 1) * rowSpacings[fontIndex] + 
              scrollTarget + (rowSpacings[fontIndex] >> 1) > 
              bottomLimit)
            {
              scrollTarget -= rowSpacings[fontIndex];
              break;
            }
          }
      }
    }
    if ((ThievesDenCanvas.upHeld) && (keyRepeatDelay == 0)) {
      keyRepeatDelay = 4;
      if (kind != 2) {
        // Scrolls back when the row above the selection would sit above topMargin. For example,
        // with font 0 and scrollTarget -20, reaching row 0 gives 44+16-20-20+10 = 30 < 44, so the
        // target returns to 0.
        if (selectedIndex > 0)
        {
          selectedIndex -= 1;
          if (topMargin + fontHeights[fontIndex] + 
            (selectedIndex - 1) * rowSpacings[fontIndex] + 
            scrollTarget + (rowSpacings[fontIndex] >> 1) < 
            topMargin)
            scrollTarget += rowSpacings[fontIndex];
        }
      }
      else
      {
        int i = (screenId == 3) ? 6 : 1;
        for (int j = 0; j < i; j++)
          while (true)
          {
            if (selectedIndex <= 0)
              break;
            selectedIndex -= 1;
            if (topMargin + fontHeights[fontIndex] + 
              (selectedIndex - 1) * rowSpacings[fontIndex] + 
              scrollTarget + (rowSpacings[fontIndex] >> 1) < 
              topMargin)
            {
              scrollTarget += rowSpacings[fontIndex];
              break;
            }
          }
      }
    }
    return 0;
  }

  public final void paint(Graphics g)
  {
    if (painting)
      return;
    painting = true;

    // Eases 6 px per frame toward the target and clamps so it never overshoots; help snaps at
    // once. For example, 0 toward -20 goes -6, -12, -18, -20.
    if (scrollTarget > scrollPos) {
      scrollPos += 6;
      if (screenId == 3)
        scrollPos = scrollTarget;
      if (scrollTarget < scrollPos)
        scrollPos = scrollTarget;
    }
    else if (scrollTarget < scrollPos) {
      scrollPos -= 6;
      if (screenId == 3)
        scrollPos = scrollTarget;
      if (scrollTarget > scrollPos) {
        scrollPos = scrollTarget;
      }
    }
    g.setClip(0, 0, 176, 192);
    // While the game camera is built, a black panel with an FF8C00 border is painted into the
    // canvas's own graphics and the HUD sprite is drawn.
    if ((ThievesDenCanvas.camera != null) && (ThievesDenCanvas.camera.built))
    {
      ThievesDenCanvas.graphics.setColor(0);
      ThievesDenCanvas.graphics.fillRect(8, 40, 160, 148);
      ThievesDenCanvas.graphics.fillRect(0, 192, 166, 6);
      ThievesDenCanvas.graphics.setColor(16747008);
      ThievesDenCanvas.graphics.fillRect(8, 40, 160, 1);
      ThievesDenCanvas.graphics.fillRect(168, 40, 1, 148);
      ThievesDenCanvas.graphics.fillRect(8, 188, 160, 1);
      ThievesDenCanvas.graphics.fillRect(8, 40, 1, 148);
      ThievesDenCanvas.graphics.fillRect(0, 192, 176, 1);
      canvas.hudSprite.draw();
    }
    g.setClip(0, 0, 176, 208);

    g.setColor(65280);
    g.setFont(fonts[1]);

    // Soft-key hints: confirm on the left except on text pages and settings, back on the right
    // when kind is above 0, and confirm on the right for settings.
    if ((kind != 2) && (screenId != 2)) {
      g.drawString("确定", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
    }
    if ((kind > 0) && (screenId != 2)) {
      g.drawString("返回", 146, 206, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (screenId == 2) {
      g.drawString("确定", 146, 206, Graphics.BOTTOM | Graphics.LEFT);
    }
    // Screens 0 and 1 use a fixed title once the camera's tileImageC is loaded; other screens show
    // labels[0], overridden here for settings, help, about and screen 0.
    if (((screenId == 0) || (screenId == 1)) && (ThievesDenCanvas.camera.tileImageC != null))
    {
      g.setFont(fonts[0]);
      g.drawString("潜 龙 谍 影", 88, 20 - fontHeights[0], Graphics.TOP | Graphics.HCENTER);
    } else {
      g.setFont(fonts[0]);

      if (screenId == 2)
        labels[0] = "设置";
      else if (screenId == 3)
        labels[0] = "帮助";
      else if (screenId == 4)
        labels[0] = "关于";
      else if (screenId == 0) {
        labels[0] = "潜龙谍影";
      }
      g.drawString(labels[0], 88, 20 - fontHeights[0], Graphics.TOP | Graphics.HCENTER);
    }
    g.setClip(0, topMargin, 176, listHeight);
    g.setFont(fonts[fontIndex]);
    // n is the baseline of the row being drawn and m is the cut-off above the clip; rows at or
    // above m are skipped. The loop stops at the first row below bottomLimit.
    int n = topMargin + fontHeights[fontIndex] + scrollPos;
    int m = topMargin - fontHeights[fontIndex];

    // Help text is limited to 49 rows, which matches the content rows written below.
    if ((screenId == 3) && (itemCount > 49)) {
      itemCount = 49;
    }
    for (int i = 0; (i < itemCount) && (n <= bottomLimit); 
      n += rowSpacings[fontIndex]) {
      if (n > m) {
        if ((i == selectedIndex) && (kind != 2)) {
          // The highlight is a rounded box 20 px wider than the label, filled in the current color
          // before the text switches to FFFF00.
          int j = fonts[fontIndex].stringWidth(labels[(i + 1)]);

          g.fillRoundRect(88 - (j >> 1) - 11, n, j + 20, 
            fontHeights[fontIndex], 8, 8);
          g.setColor(16776960);
        } else {
          g.setColor(16747008);
        }
        // Row labels for screens 3, 0, 1, 4 and 2 are rewritten each frame from literals,
        // replacing what loadScreen read for them.
        if (screenId == 3) {
          labels[1] = "==游戏描述==";
          labels[2] = "探险家劳曼又开始了刺";
          labels[3] = "激的冒险,这次他来到";
          labels[4] = "希腊的爱琴海,寻找传";
          labels[5] = "说中的“古老的洞穴”中";
          labels[6] = "令无数人垂延三尺的宝";
          labels[7] = "物.在探宝过程中,劳";
          labels[8] = "曼必须充分利用洞穴里";
          labels[9] = "废弃的工具以到达难以";
          labels[10] = "抵达的区域寻找并集齐";
          labels[11] = "已经丢失的神秘的符号.";
          labels[12] = "==游戏说明==";
          labels[13] = "收集指引隐藏宝物方向";
          labels[14] = "的符号.每个符号将指";
          labels[15] = "引你进入洞穴的更深处.";
          labels[16] = "游戏屏幕右下方的数字";
          labels[17] = "会提示你需要多少符号";
          labels[18] = "进入下一层。";
          labels[19] = "==操作说明==";
          labels[20] = "方向键和4,6,2,8键";
          labels[21] = "控制主角移动和跳跃";
          labels[22] = "*和#键选择工具";
          labels[23] = "5键使用选择的工具";
          labels[24] = "小心符号的守护者,当";
          labels[25] = "你拣起并选择剑后,使";
          labels[26] = "用5键可向守护者丢掷";
          labels[27] = "出去.每个只能被使用";
          labels[28] = "一次.";
          labels[29] = "为了找到被藏在洞墙壁";
          labels[30] = "后面的符号,你一定要";
          labels[31] = "拿到工具.当你拾起工";
          labels[32] = "具后他们会出现在手机";
          labels[33] = "屏幕的底部.每个工具";
          labels[34] = "只能被用一次.以下是";
          labels[35] = "工具的四种类型,能打";
          labels[36] = "倒的墙壁(V= 垂直,";
          labels[37] = "H=水平)和他们的力量";
          labels[38] = "等级:(L=低, H=高)";
          labels[39] = "镐/H/L ";
          labels[40] = "钻/H/H";
          labels[41] = "锤子/V/L";
          labels[42] = "钻孔机/V/H";
          labels[43] = "打墙壁时,低力量的工";
          labels[44] = "具需要二个,高力量的";
          labels[45] = "工具只需要一个即可.";
          labels[46] = "提示: 剑能被丢掷很远";
          labels[47] = "的距离.";
          labels[48] = "";
          labels[49] = "";
          labels[50] = "";
          labels[51] = "";
          labels[52] = "";
          labels[53] = "";
          labels[54] = "";
          labels[55] = "";
          labels[56] = "";
          labels[57] = "";
          labels[58] = "";
          labels[59] = "";
          labels[60] = "";
          labels[61] = "";
          labels[62] = "";
          labels[63] = "";
          labels[64] = "";
          labels[65] = "";
          labels[66] = "";
          labels[67] = "";
        } else if (screenId == 0) {
          labels[1] = "开始";
          labels[2] = "设置";
          labels[3] = "帮助";
          labels[4] = "关于";
          labels[5] = "退出";
        } else if (screenId == 1) {
          labels[1] = "继续";
          labels[2] = "选关";
          labels[3] = "设置";
          labels[4] = "帮助";
          labels[5] = "关于";
          labels[6] = "退出";
        } else if (screenId == 4) {
          labels[1] = "游戏名称:潜龙谍影";
          labels[2] = "版本号:V1.0.0";
          labels[3] = "提供商:示例软件";
          labels[4] = "客服电话:01000000000";
          labels[5] = "E-mail:";
          labels[6] = "service@publisher.example";
        } else if (screenId == 2) {
          labels[1] = "声音 开";
          labels[2] = "声音 关";
        }
        g.drawString(labels[(i + 1)], 88, n, Graphics.TOP | Graphics.HCENTER);
      }
      i++;
    }

    // Text pages draw a down arrow while rows remain below the selection and an up arrow once it
    // has moved past row 0.
    if (kind == 2) {
      g.setClip(0, 0, 176, 208);
      g.setColor(16747008);
      if (selectedIndex < itemCount - 1) {
        g.drawLine(83, 192, 93, 192);
        g.drawLine(83, 192, 88, 196);
        g.drawLine(93, 192, 88, 196);
      }
      if (selectedIndex > 0) {
        g.drawLine(83, 28, 93, 28);
        g.drawLine(83, 28, 88, 24);
        g.drawLine(93, 28, 88, 24);
      }
    }
    painting = false;
  }
}
