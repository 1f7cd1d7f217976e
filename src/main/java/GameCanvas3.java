/*
 * Drives a full-screen MIDP canvas that hosts several service screens over a game: an in-game
 * purchase log, a more-games intro and recommendation carousel, a score upload that asks for a
 * phone number and a captcha, and a paged leaderboard. One byte state selects the screen. Key and
 * pointer callbacks only record input into pendingKey and the pointer fields; each tick call then
 * consumes that input, polls network work and scrolls for the current state, and repaints. Entry
 * methods such as promptPhone and showRankList remember the displayable to return to, and state 1
 * restores it on the next tick. The phone and captcha forms take over the display in states 14 and
 * 15 until commandAction brings the canvas back, and the text screens share one TextLayout,
 * viewport height and scroll offset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas3
  extends Canvas
  implements CommandListener
{
	/**
	 * Prompt text chosen from the screen's aspect in the constructor; it stays null for a square
	 * screen.
	 */
	private String orientationHint;
	private MIDlet midlet;
	private Display display;
	private Displayable previousDisplayable;
	private static String resourceText;
	/**
	 * Screen selector read by tick and paint: 0 inactive, 1 closing, 3 purchase running, 4 message
	 * with back label, 5 confirm and cancel, 6 more-games intro, 7 recommendation carousel, 8
	 * captcha download, 9 score upload, 11 leaderboard error page, 12 leaderboard, 13 plain frame
	 * without background, 14 and 15 phone and captcha forms.
	 */
	private byte state; // 当前状态
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Latest pointer position, -1 when no pointer is down; pressX and pressY are the drag anchor,
	 * which handlePointerDrag moves forward as it consumes vertical movement.
	 */
	private int pointerX;
	private int pointerY;
	private int pressX;
	private int pressY;
	/**
	 * Pixels added to scrollOffset per scrollStep; positive values move toward the end of the
	 * content, and the value decays by 2 per tick when no scroll key is held.
	 */
	private int scrollVelocity; // 滚动速度
	/**
	 * Minimum horizontal drag in pixels that handlePointerDrag turns into a LEFT or RIGHT action.
	 */
	private int dragThreshold;
	private int leftHanded;
	/**
	 * Widths of the labels now shown in the bottom bar; pointerPressed treats each width plus 8 px
	 * from its edge as the tap area of that soft key.
	 */
	private int leftLabelWidth; // 左侧文字按钮标签宽度
	private int rightLabelWidth; // 右侧文字按钮标签宽度
	private Font font; // 字体
	/**
	 * Font height plus 4 px; it is the height of the top and bottom bars, the row unit and the
	 * per-tick speed of key scrolling.
	 */
	private byte lineHeight; // 行高（包括行间距）
	private boolean loaded;
	private byte orientation; // 横竖屏标志
	/**
	 * -1 means no input; set by the key and pointer callbacks and reset once per tick after the
	 * state handlers read it.
	 */
	private int pendingKey; // 待处理的消息码
	private int leftKey; // 左快捷键
	private int rightKey; // 右快捷键
	/**
	 * Game action of the held scroll key (UP or DOWN) or -1; keyReleased clears it when that key
	 * is lifted.
	 */
	private int scrollDirection; // 滚动方向
	/**
	 * Base for the 30 s network timeouts and the 5 s carousel auto-advance.
	 */
	private long lastActivityTime; // 最后一次操作时间
	private long currentTime; // 当前时间
	private TextLayout textView; // 文本布局视图
	private int scrollOffset; // 滚动偏移
	private int contentHeight; // 内容高度
	private String logText; // 日志文本
	private String currentLine; // 当前行文本
	private int viewportHeight; // 视口高度
	private GameOrderMidlet purchaseManager; // 购买管理器
	/**
	 * Purchase item index; -1 makes the confirm key in state 5 retry the score upload instead of
	 * starting a purchase.
	 */
	private int selectedItem; // 选中的项目索引
	private MoreGamesMenu gameList; // 游戏列表
	private int gameIndex; // 游戏索引
	private Image previewImage; // 预览图片
	private ServiceClient scoreSession; // 积分服务会话
	/**
	 * Highlighted leaderboard row counted from the top of the drawn list, -1 for none.
	 */
	private int selectedRank; // 选中的排名
	/**
	 * Current leaderboard page; -1 on the state 11 error page hides the leaderboard label and
	 * disables its key.
	 */
	private int rankIndex; // 排名索引
	private int score; // 上传的积分
	/**
	 * Flat pairs from the score session: entry 2i is drawn right-aligned on a row's first line and
	 * entry 2i+1 on its second line.
	 */
	private String[] rankRows; // 排名行数据
	private Form form; // 表单
	private TextField inputField; // 手机号/验证码输入框
	private ImageItem captchaItem; // 验证码图片项
	private Command okCommand; // 确认命令
	private String phoneNumber; // 手机号
	private Image backgroundImage; // 背景图片
	
  public GameCanvas3(MIDlet s, Display d, int scrW, int scrH, int leftSoftKey, int rightSoftKey, int leftHanded)
  {
    this.midlet = s;
    this.display = d;
    this.leftHanded = 0;
    setFullScreenMode(true);
    this.canvasWidth = scrW;
    this.canvasHeight = scrH;

    // Orientation flag: 1 for landscape, 2 for portrait, 0 for square.
    if (this.canvasWidth > this.canvasHeight) {
      this.orientationHint = "本游戏不支持竖屏显示，请将屏幕横过来";
      this.orientation = 1;
    } else if (this.canvasWidth < this.canvasHeight) {
      this.orientationHint = "本游戏不支持横屏显示，请将屏幕竖过来";
      this.orientation = 2;
    } else
    {
      this.orientation = 0;
    }

    this.loaded = false;
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Example: a 12 px font gives 16 px lines.
    this.lineHeight = (byte)(this.font.getHeight() + 4);
    // Fixed soft key codes compared with raw key codes in keyPressed and keyReleased; every other
    // key is converted to a game action first.
    this.leftKey = -6;
    this.rightKey = -7;
    this.pendingKey = -1;
    this.scrollDirection = -1;
    this.pointerX = -1;
    this.pointerY = -1;
    this.pressX = -1;
    this.pressY = -1;
    this.dragThreshold = 10;
    // Fills the static resourceText that findValue and gateway read.
    loadResource();
    this.textView = new TextLayout();
    // Two highlight colors, yellow then red, for the text view; plain text is white.
    int[] colorMap = new int[2];
    colorMap[0] = 16776960;
    colorMap[1] = 16711680;
    this.textView.setDefaultColor(16777215);
    this.textView.setColorTable(colorMap);
    this.textView.setFont(this.font);
    // Wrap width leaves 4 px margins on both sides; screens that show a scrollbar rewrap at
    // canvasWidth - 16.
    this.textView.setSize(this.canvasWidth - 8, this.viewportHeight);
    this.purchaseManager = new GameOrderMidlet(s);
    this.selectedItem = -1;
    this.gameList = new MoreGamesMenu(this, s);
    this.scoreSession = new ServiceClient(s);
    // Starts inactive, so tick returns false until an entry method changes the state.
    this.state = 0;
  }

  /**
   * Runs one frame: returns false when idle (states 0 and 10) or on the closing tick, otherwise
   * handles pendingKey, updates the current state, repaints synchronously and returns true.
   */
  public final boolean tick()
  {
    switch (this.state)
    {
    case 0:
    case 10:
      break;
    case 1:
      // Closing drops the background image, so paint loads it again next time, and hands the
      // display back to the screen saved by the entry method.
      this.backgroundImage = null;

      this.display.setCurrent(this.previousDisplayable);
      this.selectedItem = -1;
      this.state = 0;

      break;
    default:
      // 处理待处理的按键
      switch (this.state)
      {
      // Confirm and cancel screen; the confirm key acts only once the text is scrolled to its end,
      // the same condition under which paint draws its label.
      case 5:
        handlePointerDrag();
        if (this.pendingKey == this.leftKey) {
          if (this.scrollOffset >= this.contentHeight - this.viewportHeight) {
            if (this.selectedItem != -1) {
              // Purchase path: start the worker, move the current line into the transcript with a
              // new prompt, and poll in state 3 with both timer fields set to now.
              this.purchaseManager.startWorker();
              this.logText = (this.logText + this.currentLine + "%n%> ");
              this.currentLine = null;
              this.currentLine = "正在连接...";
              this.textView.setText(this.logText + "%c0%" + this.currentLine + "%c%");
              this.state = 3;
              this.lastActivityTime = System.currentTimeMillis();
              this.currentTime = this.lastActivityTime;
            } else
            {
              // Upload retry path: without a stored phone number the phone form opens again (state
              // 14); the break leaves the key switch, so the update switch does nothing this tick.
              if (this.phoneNumber == null) {
                this.form = new Form("请输入手机号");
                this.inputField = new TextField(null, null, 11, TextField.NUMERIC);
                this.okCommand = new Command("确认", Command.OK, 1);
                this.form.append(this.inputField);
                this.form.addCommand(this.okCommand);
                this.form.setCommandListener(this);
                this.display.setCurrent(this.form);
                this.scoreSession.errorMessage = null;
                this.state = 14;

                break;
              }
              // The phone number is known, so only the captcha is fetched again.
              this.scoreSession.fetchCaptcha(this.phoneNumber);
              startCaptchaDownload();
            }
          }
        }
        else if (this.pendingKey == this.rightKey) {
          this.state = 1;
        }
        else if (this.contentHeight > this.viewportHeight) {
          if ((this.pendingKey == Canvas.KEY_NUM2) || (this.pendingKey == Canvas.UP)) {
            this.scrollDirection = Canvas.UP;
          } else if ((this.pendingKey == Canvas.KEY_NUM8) || (this.pendingKey == Canvas.DOWN)) {
            this.scrollDirection = Canvas.DOWN;
          }
        }
        break;
      // Message screen: only the back key and scrolling are handled.
      case 4:
        handlePointerDrag();
        if (this.pendingKey == this.rightKey) {
          this.state = 1;
        }
        else if (this.contentHeight > this.viewportHeight) {
          if ((this.pendingKey == Canvas.KEY_NUM2) || (this.pendingKey == Canvas.UP)) {
            this.scrollDirection = Canvas.UP;
          } else if ((this.pendingKey == Canvas.KEY_NUM8) || (this.pendingKey == Canvas.DOWN)) {
            this.scrollDirection = Canvas.DOWN;
          }
        }
        break;
      case 6:
        handlePointerDrag();
        // The connect key opens the more-games target and ends the MIDlet.
        if (this.pendingKey == this.leftKey) {
          this.gameList.openMoreGames();
          this.midlet.notifyDestroyed();
        } else if (this.pendingKey == this.rightKey) {
          this.state = 1;
        }
        else if (this.contentHeight > this.viewportHeight) {
          if ((this.pendingKey == Canvas.KEY_NUM2) || (this.pendingKey == Canvas.UP)) {
            this.scrollDirection = Canvas.UP;
          } else if ((this.pendingKey == Canvas.KEY_NUM8) || (this.pendingKey == Canvas.DOWN)) {
            this.scrollDirection = Canvas.DOWN;
          }
        }
        break;
      case 7:
        handlePointerDrag();
        if (this.pendingKey == this.leftKey) {
          // The download key opens the shown game's recommendation and ends the MIDlet.
          this.gameList.openRecommendation(this.gameIndex);
          this.midlet.notifyDestroyed();
        } else if (this.pendingKey == this.rightKey) {
          this.previewImage = null;
          this.state = 1;
        }
        else if ((this.pendingKey == Canvas.KEY_NUM6) || (this.pendingKey == Canvas.RIGHT) || 
          (this.pendingKey == Canvas.KEY_NUM4) || (this.pendingKey == Canvas.LEFT)) {
          // Paging needs at least two games; the backward step adds count - 1 so it wraps without
          // going negative, e.g. with count 3, index 0 goes to 2.
          if (this.gameList.getCount() > 1) {
            if ((this.pendingKey == Canvas.KEY_NUM6) || (this.pendingKey == Canvas.RIGHT)) {
              this.gameIndex = ((this.gameIndex + 1) % this.gameList.getCount());
            } else if ((this.pendingKey == Canvas.KEY_NUM4) || (this.pendingKey == Canvas.LEFT)) {
              this.gameIndex = ((this.gameIndex + this.gameList.getCount() - 1) % this.gameList.getCount());
            }
            this.currentLine = this.gameList.getDescription(this.gameIndex);
            this.textView.clear();
            this.textView.setSize(this.canvasWidth - 8, this.viewportHeight);
            this.textView.setText(this.currentLine);
            this.previewImage = null;
            this.previewImage = MoreGamesMenu.loadImage(this.gameIndex);
            // Height is the wrapped description plus two header lines (name and intro title); an
            // image adds its title line, 4 px of gaps and its own height, matching the layout in
            // paint.
            this.contentHeight = (this.textView.getContentHeight() + (this.lineHeight << 1));
            if (this.previewImage != null) {
              this.contentHeight += this.lineHeight + 4 + this.previewImage.getHeight();
            }
            // On overflow the text is rewrapped 8 px narrower to make room for the scrollbar, and
            // only the text share of the height is replaced.
            if (this.contentHeight > this.viewportHeight) {
              this.contentHeight -= this.textView.getContentHeight();
              this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
              this.contentHeight += this.textView.getContentHeight();
            }
            // Manual paging restarts the 5 s auto-advance timer.
            this.lastActivityTime = this.currentTime;
            this.scrollOffset = 0;
            this.scrollVelocity = 0;
          }
        }
        else if (this.contentHeight > this.viewportHeight) {
          if ((this.pendingKey == Canvas.KEY_NUM2) || (this.pendingKey == Canvas.UP)) {
            this.scrollDirection = Canvas.UP;
          } else if ((this.pendingKey == Canvas.KEY_NUM8) || (this.pendingKey == Canvas.DOWN)) {
            this.scrollDirection = Canvas.DOWN;
          }
        }
        break;
      // Leaderboard error page: the left key works only when a page index exists.
      case 11:
        if ((this.pendingKey == this.leftKey) && 
          (this.rankIndex >= 0)) {
          loadRankRows();
          this.state = 12;
        }
        else if (this.pendingKey == this.rightKey) {
          this.state = 1;
        }
        break;
      case 12:
        handlePointerDrag();
        if ((this.pendingKey == Canvas.KEY_NUM6) || (this.pendingKey == Canvas.RIGHT) || 
          (this.pendingKey == Canvas.KEY_NUM4) || (this.pendingKey == Canvas.LEFT)) {
          // A page switch clears the highlight, reloads the rows for the new page and scrolls to
          // the top.
          if (this.scoreSession.getCount() > 1) {
            if ((this.pendingKey == Canvas.KEY_NUM6) || (this.pendingKey == Canvas.RIGHT)) {
              this.rankIndex = ((this.rankIndex + 1) % this.scoreSession.getCount());
            } else if ((this.pendingKey == Canvas.KEY_NUM4) || (this.pendingKey == Canvas.LEFT)) {
              this.rankIndex = ((this.rankIndex + this.scoreSession.getCount() - 1) % this.scoreSession.getCount());
            }
            this.selectedRank = -1;
            loadRankRows();
            this.scrollOffset = 0;
          }
        }
        else if (this.pendingKey == this.rightKey) {
          this.state = 1;
        }
        else if (this.contentHeight > this.viewportHeight) {
          if ((this.pendingKey == Canvas.KEY_NUM2) || (this.pendingKey == Canvas.UP)) {
            this.scrollDirection = Canvas.UP;
          } else if ((this.pendingKey == Canvas.KEY_NUM8) || (this.pendingKey == Canvas.DOWN)) {
            this.scrollDirection = Canvas.DOWN;
          }
        }
        break;
      case 2:
      case 3:
      case 8:
      case 9:
      case 10:
      }

      // Only the latest input since the previous tick is seen, and only by this tick.
      this.pendingKey = -1;
      // 按当前状态更新
      switch (this.state)
      {
      case 3:
      {
        // A gap of 1 s or more between ticks moves the timeout base forward by that gap, so a
        // stalled loop does not count toward the 30 s timeout; e.g. ticks at 10,000 and 13,500 ms
        // push it by 3,500.
        long t = this.currentTime;
        this.currentTime = System.currentTimeMillis();
        if (this.currentTime - t >= 1000L) {
          this.lastActivityTime += this.currentTime - t;
        }

        // isWorkerAlive() false is taken here as the worker having ended; the ready flag then says
        // whether it succeeded.
        if (!this.purchaseManager.isWorkerAlive())
        {
          // Success: a store byte of 0 for the item ends the flow on the back label; otherwise the
          // text from buildPromptText asks whether to go on and state 5 waits for confirm.
          if (GameOrderMidlet.ready) {
            if (this.purchaseManager.getStoreByte(this.selectedItem) == 0) {
              this.logText = (this.logText + "%c0%购买完毕，请返回游戏%c%");
              this.textView.setText(this.logText);
              this.logText = null;
              this.currentLine = null;
              showBackButton();
            }
            else {
              this.logText = (this.logText + "购买成功。%n%> ");
              this.currentLine = null;
              this.currentLine = (this.purchaseManager.buildPromptText() + "是否继续？");
              this.textView.setText(this.logText + "%c0%" + this.currentLine + "%c%");
              showConfirmButtons();
            }
          }
          else
          {
            // Failure appends the worker's error text and ends on the back label.
            this.logText = (this.logText + "%c1%购买失败%c%（" + GameOrderMidlet.errorMessage + "）%c%");
            this.textView.setText(this.logText);
            this.logText = null;
            this.currentLine = null;
            showBackButton();
          }

          this.purchaseManager.stop();
        }
        else if (this.currentTime - this.lastActivityTime >= 30000L) {
          this.purchaseManager.stop();
          this.logText = (this.logText + "%c1%连接超时%c%");
          this.textView.setText(this.logText);
          this.logText = null;
          this.currentLine = null;
          showBackButton();
        }

        // Autoscroll keeps the newest transcript line at the bottom: the offset is content minus
        // viewport, or 0 when the text fits.
        this.contentHeight = this.textView.getContentHeight();
        if (this.contentHeight > this.viewportHeight) {
          this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
          this.contentHeight = this.textView.getContentHeight();
        }
        this.scrollOffset = Math.max(0, this.contentHeight - this.viewportHeight); break;
      }
      // Scroll by held key or by fling momentum.
      case 4:
      case 5:
      case 6:
        scrollStep();
        break;
      case 9:
      {
        long t = this.currentTime;
        this.currentTime = System.currentTimeMillis();
        if (this.currentTime - t >= 1000L) {
          this.lastActivityTime += this.currentTime - t;
        }

        // Upload finished: a loaded session shows its error text or a success line behind the back
        // label; an unloaded one shows the error with confirm so the user can retry.
        if (!this.scoreSession.isLoading()) {
          this.logText = "> ";
          this.currentLine = null;

          if (this.scoreSession.isLoaded()) {
            if (this.scoreSession.errorMessage != null)
              this.currentLine = this.scoreSession.errorMessage;
            else {
              this.currentLine = "%c0%上传完毕，请返回游戏%c%";
            }
            showBackButton();
          } else {
            this.currentLine = ("%c1%" + this.scoreSession.errorMessage + "%c%");
            showConfirmButtons();
          }
          this.textView.setText(this.logText + this.currentLine);
          this.contentHeight = this.textView.getContentHeight();
          if (this.contentHeight > this.viewportHeight) {
            this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
            this.contentHeight = this.textView.getContentHeight();
          }
          this.scrollOffset = 0;
        } else if (this.currentTime - this.lastActivityTime >= 30000L) {
          this.phoneNumber = null;
          this.logText = (this.logText + "%c1%连接超时%c%");
          this.textView.setText(this.logText);
          this.logText = null;
          this.currentLine = null;
          showConfirmButtons();
        }
        break;
      }
      // Carousel: any scroll movement counts as activity, and with two or more games it moves to
      // the next one after 5 s without input, rebuilding the layout the same way manual paging
      // does.
      case 7:
        this.currentTime = System.currentTimeMillis();
        scrollStep();
        if (this.scrollVelocity != 0) {
          this.lastActivityTime = this.currentTime;
        }
        if ((this.gameList.getCount() > 1) && 
          (this.currentTime - this.lastActivityTime >= 5000L)) {
          this.lastActivityTime = this.currentTime;
          this.gameIndex = ((this.gameIndex + 1) % this.gameList.getCount());
          this.currentLine = this.gameList.getDescription(this.gameIndex);
          this.textView.setSize(this.canvasWidth - 8, this.viewportHeight);
          this.textView.setText(this.currentLine);
          this.previewImage = null;
          this.previewImage = MoreGamesMenu.loadImage(this.gameIndex);
          this.contentHeight = (this.textView.getContentHeight() + (this.lineHeight << 1));
          if (this.previewImage != null) {
            this.contentHeight += this.lineHeight + 4 + this.previewImage.getHeight();
          }
          if (this.contentHeight > this.viewportHeight) {
            this.contentHeight -= this.textView.getContentHeight();
            this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
            this.contentHeight += this.textView.getContentHeight();
          }
          this.scrollOffset = 0;
        }
        break;
      case 8:
      {
        long t = this.currentTime;
        this.currentTime = System.currentTimeMillis();
        if (this.currentTime - t >= 1000L) {
          this.lastActivityTime += this.currentTime - t;
        }

        // Captcha fetch finished: an error returns to confirm with the phone number cleared; an
        // image opens the captcha form (state 15), whose OK commandAction handles; neither gives a
        // generic failure line.
        if (!this.scoreSession.isLoading()) {
          if (this.scoreSession.errorMessage != null) {
            this.phoneNumber = null;
            this.logText = "> ";
            this.currentLine = null;
            this.currentLine = this.scoreSession.errorMessage;
            this.textView.setText(this.logText + "%c1%" + this.currentLine + "%c%");
            showConfirmButtons();
            this.contentHeight = this.textView.getContentHeight();
            if (this.contentHeight > this.viewportHeight) {
              this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
              this.contentHeight = this.textView.getContentHeight();
            }
            this.scrollOffset = 0;
            break;
          } else if (this.scoreSession.getImage() != null) {
            this.form = new Form("请输入验证码");
            this.captchaItem = new ImageItem(null, this.scoreSession.getImage(), ImageItem.LAYOUT_LEFT, null);
            this.inputField = new TextField(null, null, 11, TextField.NUMERIC);
            this.okCommand = new Command("确认", Command.OK, 1);
            this.form.append(this.captchaItem);
            this.form.append(this.inputField);
            this.form.addCommand(this.okCommand);
            this.form.setCommandListener(this);
            this.display.setCurrent(this.form);
            this.state = 15;
            break;
          }
          this.phoneNumber = null;
          this.logText = "> ";
          this.currentLine = null;
          this.currentLine = "没找到错误原因:";
          this.textView.setText(this.logText + "%c1%" + this.currentLine + "%c%");
          showConfirmButtons();
          this.contentHeight = this.textView.getContentHeight();
          if (this.contentHeight > this.viewportHeight) {
            this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
            this.contentHeight = this.textView.getContentHeight();
          }
          this.scrollOffset = 0;
        } else if (this.currentTime - this.lastActivityTime >= 30000L) {
          this.phoneNumber = null;
          this.logText = (this.logText + "%c1%连接超时%c%");
          this.textView.setText(this.logText);
          this.logText = null;
          this.currentLine = null;
          showConfirmButtons();
        }
        break;
      }
      case 12:
        // Rows stay null while the board loads; this polls until the session stops loading.
        if (this.rankRows == null) {
          if (!this.scoreSession.isLoading()) {
            if (this.scoreSession.isLoaded()) {
              // Viewport becomes two bars plus margins for the message layouts below.
              this.viewportHeight = (this.canvasHeight - (this.lineHeight << 1) - 8);
              this.selectedRank = -1;
              this.rankIndex = 0;
              // No name for the first board is shown as a not-found error.
              if (this.scoreSession.getName(this.rankIndex) == null) {
                this.logText = null;
                this.logText = "> ";
                this.currentLine = null;
                this.currentLine = "%c1%错误404%c%";
                this.textView.setText(this.logText + "%c0%" + this.currentLine + "%c%");
                showBackButton();
                this.contentHeight = this.textView.getContentHeight();
                if (this.contentHeight > this.viewportHeight) {
                  this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
                  this.contentHeight = this.textView.getContentHeight();
                }
                this.scrollOffset = 0;
                scrollStep();
                break;
              }
              if (this.scoreSession.errorMessage != null) {
                this.logText = null;
                this.logText = this.scoreSession.errorMessage;
                this.textView.setText(this.logText);
                showBackButton();
                this.contentHeight = this.textView.getContentHeight();
                if (this.contentHeight > this.viewportHeight) {
                  this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
                  this.contentHeight = this.textView.getContentHeight();
                }
                this.scrollOffset = 0;
                scrollStep();
                break;
              }
              // Normal case: fetch rows for page 0; loadRankRows also sets the bottom label
              // widths.
              loadRankRows();
              scrollStep();
              break;
            } else {
              this.logText = null;
              this.logText = this.scoreSession.errorMessage;
              this.textView.setText(this.logText);
              showBackButton();
              this.contentHeight = this.textView.getContentHeight();
              if (this.contentHeight > this.viewportHeight) {
                this.textView.setSize(this.canvasWidth - 16, this.viewportHeight);
                this.contentHeight = this.textView.getContentHeight();
              }
              this.scrollOffset = 0; } 
          }
        }
        // Also runs once the rows are in, to scroll the list.
        scrollStep(); break;
      case 10:
      case 11:
      }

      // serviceRepaints makes paint finish before tick returns.
      repaint();

      serviceRepaints();
      return true;
    }
    return false;
  }
  /**
   * Delegates to MoreGamesMenu to tell whether there are recommendations to show.
   */
  public final boolean hasGames() {
    return this.gameList.isAvailable();
  }

  /**
   * Hands the board names to the score session; getName reads them for page titles, and
   * showRankList checks the first one.
   */
  public final void setRankData(String[] names, int minScore, int maxScore) {
    this.scoreSession.setNames(names);
  }

  /**
   * Entry point for score upload. It remembers the current screen to return to, and stores score
   * as the score sent with the captcha answer. serviceId is not used.
   */
  public final void promptPhone(int serviceId, int score) {
    this.previousDisplayable = null;
    this.previousDisplayable = this.display.getCurrent();
    this.form = new Form("请输入手机号");
    this.inputField = new TextField(null, null, 11, TextField.NUMERIC);
    this.okCommand = new Command("确认", Command.OK, 1);
    this.form.append(this.inputField);
    this.form.addCommand(this.okCommand);
    this.form.setCommandListener(this);
    this.display.setCurrent(this.form);
    this.score = score;
    this.rankIndex = 0;
    this.scoreSession.errorMessage = null;
    this.phoneNumber = null;
    this.state = 14;
  }

  /**
   * Opens the leaderboard: saves the current displayable, shows this canvas, and either starts
   * fetching page 0 (state 12) or, when the first board has no name, shows an error page (state
   * 11).
   */
  public final void showRankList() {
    this.previousDisplayable = null;
    this.previousDisplayable = this.display.getCurrent();
    this.display.setCurrent(this);
    this.scoreSession.errorMessage = null;
    // Three line heights (top bar, board title row, bottom bar) plus 8 px of margins; e.g. 320 -
    // 48 - 8 = 264 with 16 px lines.
    this.viewportHeight = (this.canvasHeight - this.lineHeight * 3 - 8);
    this.selectedRank = -1;
    this.rankIndex = 0;
    if (this.scoreSession.getName(this.rankIndex) == null) {
      this.logText = "> ";
      // Index -1 hides the leaderboard label and makes its key do nothing in state 11.
      this.rankIndex = -1;
      this.currentLine = "%c1%错误404%c%";
      this.textView.setText(this.logText + "%c0%" + this.currentLine + "%c%");
      if (this.leftHanded == 0) {
        this.leftLabelWidth = this.font.stringWidth("排行榜");
        this.rightLabelWidth = this.font.stringWidth("返回游戏");
      } else {
        this.leftLabelWidth = this.font.stringWidth("返回游戏");
        this.rightLabelWidth = this.font.stringWidth("排行榜");
      }
      this.state = 11;
      this.scrollOffset = 0;
      return;
    }
    // Rows stay null until the fetch completes; state 12 in tick polls for them.
    this.scoreSession.fetchRankList();
    loadRankRows();
    this.state = 12;
  }

  /**
   * Draws the common frame (background image or a blue fill, with black top and bottom bars
   * lineHeight tall) and then the content of the current state; state 13 draws its own frame
   * instead.
   */
  protected final void paint(Graphics g)
  {
    if (this.state != 13)
    {
      // bk.png is loaded lazily and tried again on each paint after a failure; state 1 is skipped
      // because tick releases the image there.
      if ((this.backgroundImage == null) && (this.state != 1)) {
        try {
          this.backgroundImage = Image.createImage("bk.png");
        }
        catch (Exception e)
        {
        }
      }

      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      // (canvas size - image size) >> 1 centers the image, since minus binds tighter than the
      // shift; anchor 20 is TOP|LEFT.
      if (this.backgroundImage != null)
        g.drawImage(this.backgroundImage, this.canvasWidth - this.backgroundImage.getWidth() >> 1, this.canvasHeight - this.backgroundImage.getHeight() >> 1, 20);
      else {
        g.setColor(3368601);
        g.fillRect(0, this.lineHeight, this.canvasWidth, this.canvasHeight - (this.lineHeight << 1));
      }
      g.setColor(0);
      g.fillRect(0, 0, this.canvasWidth, this.lineHeight);
      g.fillRect(0, this.canvasHeight - this.lineHeight, this.canvasWidth, this.lineHeight);
    }
    switch (this.state) {
    case 4:
      drawScrollbar(g);
      // Text is clipped to the viewport, 4 px inside the bars, and drawn shifted up by
      // scrollOffset.
      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);

      this.textView.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
      // Label anchors: 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, each 2 px from the edges.
      g.setClip(0, this.canvasHeight - this.lineHeight, this.canvasWidth, this.lineHeight);
      g.setColor(16777215);
      if (this.leftHanded == 0) {
        g.drawString("返回游戏", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      } else {
        g.drawString("返回游戏", 2, this.canvasHeight - 2, 36);
      }
      break;
    case 9:
      drawScrollbar(g);
      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);

      this.textView.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
      break;
    case 13:
    {
      int width = getWidth();
      int height = getHeight();
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(3368601);
      g.fillRect(0, this.lineHeight, width, height - (this.lineHeight << 1));
      g.setFont(this.font);
      this.textView.paint(g, 4, this.lineHeight + 4);
      break;
    }
    case 5:
      drawScrollbar(g);
      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);

      this.textView.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
      g.setClip(0, this.canvasHeight - this.lineHeight, this.canvasWidth, this.lineHeight);
      g.setColor(16777215);
      if (this.leftHanded == 0) {
        if (this.selectedItem != -1) {
          // The purchase confirm or the re-upload label appears only when scrolled to the end, the
          // same condition tick checks.
          if (this.scrollOffset >= this.contentHeight - this.viewportHeight)
            g.drawString("确认", 2, this.canvasHeight - 2, 36);
        }
        else if (this.scrollOffset >= this.contentHeight - this.viewportHeight) g.drawString("重新上传", 2, this.canvasHeight - 2, 36);
        g.drawString("取消", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      }
      else {
        g.drawString("取消", 2, this.canvasHeight - 2, 36);
        if (this.scrollOffset >= this.contentHeight - this.viewportHeight) {
          if (this.selectedItem != -1)
            g.drawString("确认", this.canvasWidth - 2, this.canvasHeight - 2, 40);
          else g.drawString("重新上传", this.canvasWidth - 2, this.canvasHeight - 2, 40);
        }
      }
      break;
    case 3:
      drawScrollbar(g);
      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);

      // The text's bottom is pinned 4 px above the bottom bar once it is taller than the space, so
      // the newest line stays visible; e.g. height 320, 16 px lines and 400 px of text give y =
      // min(20, -100) = -100.
      this.textView.paint(g, 4, Math.min(this.lineHeight + 4, this.canvasHeight - this.lineHeight - 4 - this.textView.getContentHeight()));
      break;
    case 6:
      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);

      this.textView.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
      drawScrollbar(g);
      g.setClip(0, this.canvasHeight - this.lineHeight, this.canvasWidth, this.lineHeight);
      g.setColor(16777215);
      if (this.leftHanded == 0) {
        g.drawString("连接", 2, this.canvasHeight - 2, 36);
        g.drawString("返回游戏", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      } else {
        g.drawString("返回游戏", 2, this.canvasHeight - 2, 36);
        g.drawString("连接", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      }
      break;
    case 8:
      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);

      this.textView.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
      break;
    case 7:
      int textWidth;
      // Width matches the wrap width chosen in tick: 16 px less than the canvas when a scrollbar
      // is shown.
      if (this.contentHeight > this.viewportHeight)
        textWidth = this.canvasWidth - 16;
      else {
        textWidth = this.canvasWidth - 8;
      }

      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);
      g.setColor(16776960);
      // Layout order: name, rule, optional image title and image with a rule, intro title, wrapped
      // description; these heights match the contentHeight sum in tick.
      int y = this.lineHeight + 4 - this.scrollOffset;

      g.drawString(this.gameList.getName(this.gameIndex), 6, y + 1, 20);
      y += this.lineHeight;
      g.setColor(16777215);
      g.fillRect(4, y, textWidth, 1);
      g.setColor(16776960);

      if (this.previewImage != null) {
        g.drawString("参考图片", 6, y + 1, 20);
        y += this.lineHeight + 2;
        g.drawImage(this.previewImage, 6, y + 1, 20);
        y += this.previewImage.getHeight() + 2;
        g.setColor(16777215);
        g.fillRect(4, y, textWidth, 1);
        g.setColor(16776960);
      }
      g.drawString("游戏简介", 6, y + 1, 20);
      y += this.lineHeight + 2;
      this.textView.paint(g, 4, y);

      drawScrollbar(g);
      g.setClip(0, this.canvasHeight - this.lineHeight, this.canvasWidth, this.lineHeight);
      g.setColor(16777215);
      if (this.gameList.getCount() > 1) {
        // 1-based page counter centered at the bottom (anchor 33 is BOTTOM|HCENTER).
        String pageInfo = this.gameIndex + 1 + "/" + this.gameList.getCount();
        this.font.stringWidth(pageInfo);
        g.drawString(pageInfo, this.canvasWidth >> 1, this.canvasHeight - 2, 33);
      }

      if (this.leftHanded == 0) {
        g.drawString("下载", 2, this.canvasHeight - 2, 36);
        g.drawString("返回游戏", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      } else {
        g.drawString("返回游戏", 2, this.canvasHeight - 2, 36);
        g.drawString("下载", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      }
      break;
    case 11:
      g.setClip(4, this.lineHeight + 4, this.canvasWidth - 8, this.viewportHeight);

      this.textView.paint(g, 4, Math.min(this.lineHeight + 4, this.canvasHeight - this.lineHeight - 4 - this.textView.getContentHeight()));

      g.setClip(0, this.canvasHeight - this.lineHeight, this.canvasWidth, this.lineHeight);
      g.setColor(16777215);
      if (this.leftHanded == 0) {
        if (this.rankIndex >= 0) {
          g.drawString("排行榜", 2, this.canvasHeight - 2, 36);
        }
        g.drawString("返回游戏", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      } else {
        g.drawString("返回游戏", 2, this.canvasHeight - 2, 36);
        if (this.rankIndex >= 0)
          g.drawString("排行榜", this.canvasWidth - 2, this.canvasHeight - 2, 40);
      }
      break;
    // The leaderboard draws itself; the following states draw nothing beyond the frame.
    case 12:
      drawRankList(g);
    case 14:
    case 15:
    case 2:
    }
  }

  /**
   * Soft keys are stored as raw codes and other keys as game actions, which is what the state
   * handlers compare against.
   */
  protected final void keyPressed(int keyCode) {
    if ((keyCode == this.leftKey) || (keyCode == this.rightKey))
      this.pendingKey = keyCode;
    else
      this.pendingKey = getGameAction(keyCode);
  }

  /**
   * Converts the released key the same way so lifting the held scroll key stops scrolling;
   * velocity -1 becomes 0 in the next scrollStep decay, min(0, -1 + 2).
   */
  protected final void keyReleased(int keyCode)
  {
    if ((keyCode != this.leftKey) && (keyCode != this.rightKey))
      keyCode = getGameAction(keyCode);
    if (keyCode == this.scrollDirection) {
      this.scrollDirection = -1;
      this.scrollVelocity = -1;
    }
  }
  /**
   * Only records the position; tick reads it through handlePointerDrag.
   */
  protected final void pointerDragged(int x, int y) {
    this.pointerX = x;
    this.pointerY = y;
  }
  protected final void pointerPressed(int x, int y) {
    // Taps on the bottom bar within a label's width plus 8 px of either edge act as that soft key;
    // the left-handed flag swaps which key each edge means.
    if (y >= this.canvasHeight - this.lineHeight)
      if (x <= this.leftLabelWidth + 8) {
        if (this.leftHanded != 0)
          this.pendingKey = this.rightKey;
        else this.pendingKey = this.leftKey;
      }
      else if (x >= this.canvasWidth - this.rightLabelWidth - 8)
      {
        if (this.leftHanded == 0)
          this.pendingKey = this.rightKey;
        else this.pendingKey = this.leftKey;
      }
    // Every press also becomes the drag anchor.
    this.pointerX = x;
    this.pointerY = y;
    this.pressX = x;
    this.pressY = y;
  }
  protected final void pointerReleased(int x, int y) {
    if (this.contentHeight > this.viewportHeight) {
      // Fling speed is twice the drag not yet consumed by handlePointerDrag; e.g. 10 px gives 20,
      // and since scrollStep decays before applying it moves 18, 16, ... 2, 90 px in all.
      this.scrollVelocity = (this.pressY - this.pointerY << 1);
    }
    // Clearing the anchor ends the drag and any key-held scroll.
    this.pointerX = -1;
    this.pointerY = -1;
    this.pressX = -1;
    this.pressY = -1;
    this.scrollDirection = -1;
  }
  /**
   * Draws only when the content overflows: a 4 px track at the right, viewportHeight tall and
   * ending 4 px above the bottom bar, with a thumb scaled by viewport over content; e.g. viewport
   * 264 and content 528 give a 133 px thumb whose top is 132 at the maximum offset of 264.
   */
  private void drawScrollbar(Graphics g) {
    if (this.contentHeight <= this.viewportHeight) return;
    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
    g.setColor(16777215);

    g.drawRect(this.canvasWidth - 8, this.canvasHeight - this.lineHeight - 4 - this.viewportHeight, 4, this.viewportHeight);

    int scrollbarHeight = this.viewportHeight * this.viewportHeight / this.contentHeight + 1;
    int scrollbarTop = this.scrollOffset * this.viewportHeight / this.contentHeight;
    g.fillRect(this.canvasWidth - 8, this.canvasHeight - this.lineHeight - 4 - this.viewportHeight + scrollbarTop, 4, scrollbarHeight);
  }

  /**
   * Reads /soco.bin into resourceText as UTF-8 text; a first pass counts the bytes to size the
   * buffer, then a second stream fills it.
   */
  private void loadResource() {
    int size = 0;

    // Cleared first, so a failed read leaves null and findValue then returns empty strings.
    resourceText = null;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream("/soco.bin");

      // 先数出字节数，再重新打开读取全部内容
      while (inputStream.read() != -1) {
        size++;
      }
      inputStream.close();
      byte[] buffer = new byte[size];
      inputStream = getClass().getResourceAsStream("/soco.bin");

      new DataInputStream(inputStream).readFully(buffer);
      inputStream.close();
      resourceText = new String(buffer, "UTF-8");
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Finds the first occurrence of key anywhere in the text (it can also match inside a longer key
   * or a value), skips one separator character and returns the trimmed rest of that line up to
   * CRLF or the end; e.g. text "name=abc\r\n" with key "name" gives offset 5, end 8 and "abc".
   * Returns "" when the text or key is null or the key is absent.
   */
  public static String findValue(String key) {
    int end = 0;
    int offset = 0;

    if ((resourceText != null) && (key != null)) {
      if ((offset = resourceText.indexOf(key)) >= 0) {
        offset += key.length() + 1;
        if ((end = resourceText.indexOf("\r\n", offset)) <= 0) {
          end = resourceText.length();
        }
        if (offset == end) return "";
        return resourceText.substring(offset, end).trim();
      }
    }
    return "";
  }

  /**
   * host:port of the score server, from the "gateway" key; this machine (loopback) when the key is
   * missing.
   */
  static String gateway() {
    String g = findValue("gateway");
    return g.length() == 0 ? "127.0.0.1:18080" : g;
  }

  /**
   * A held UP or DOWN key sets a fixed speed of one line per tick; otherwise momentum decays by 2
   * per tick toward zero. The offset is then clamped between 0 and contentHeight - viewportHeight.
   */
  private void scrollStep()
  {
    if (this.scrollDirection == Canvas.UP) {
      this.scrollVelocity = (-this.lineHeight);
    } else if (this.scrollDirection == Canvas.DOWN) {
      this.scrollVelocity = this.lineHeight;
    } else if (this.scrollVelocity > 0) {
      this.scrollVelocity = Math.max(0, this.scrollVelocity - 2);
    } else if (this.scrollVelocity < 0) {
      this.scrollVelocity = Math.min(0, this.scrollVelocity + 2);
    }
    if (this.scrollVelocity < 0) {
      this.scrollOffset = Math.max(0, this.scrollOffset + this.scrollVelocity);
    } else if (this.scrollVelocity > 0) {
      this.scrollOffset = Math.min(this.contentHeight - this.viewportHeight, this.scrollOffset + this.scrollVelocity);
    }
  }

  /**
   * Acts while a press is active and the pointer has moved. Mostly vertical movement scrolls by
   * the delta when the content overflows, counts as activity and re-anchors, so each tick applies
   * only new movement. Mostly horizontal movement of at least dragThreshold becomes one LEFT or
   * RIGHT action read in the same tick, and pressX = -1 blocks further swipes until the next
   * press.
   */
  private void handlePointerDrag() {
    if (((this.pointerX != this.pressX) || (this.pointerY != this.pressY)) && (this.pressX >= 0)) {
      if (Math.abs(this.pressY - this.pointerY) > Math.abs(this.pressX - this.pointerX)) {
        if (this.contentHeight > this.viewportHeight) {
          if (this.pointerY < this.pressY)
            this.scrollOffset = Math.min(this.contentHeight - this.viewportHeight, this.scrollOffset + this.pressY - this.pointerY);
          else if (this.pointerY > this.pressY)
            this.scrollOffset = Math.max(0, this.scrollOffset + this.pressY - this.pointerY);
          this.lastActivityTime = this.currentTime;
          this.pressX = this.pointerX;
          this.pressY = this.pointerY;
        }
      } else if (Math.abs(this.pressX - this.pointerX) >= this.dragThreshold) {
        // 横向滑动当作左右键
        if (this.pointerX < this.pressX)
          this.pendingKey = Canvas.LEFT;
        else
          this.pendingKey = Canvas.RIGHT;
        this.pressX = -1;
      }
    }
  }

  /**
   * Switches to the message screen (state 4) and sets the tap width for the back label on the side
   * where it is drawn.
   */
  private void showBackButton()
  {
    if (this.leftHanded == 0) {
      this.rightLabelWidth = this.font.stringWidth("返回游戏");
    }
    else this.leftLabelWidth = this.font.stringWidth("返回游戏");

    this.state = 4;
  }

  /**
   * Switches to state 5 with two bars plus margins as the viewport, e.g. 320 - 32 - 8 = 280 with
   * 16 px lines, and sizes both label tap areas.
   */
  private void showConfirmButtons()
  {
    this.viewportHeight = (this.canvasHeight - (this.lineHeight << 1) - 8);
    if (this.leftHanded == 0) {
      this.leftLabelWidth = this.font.stringWidth("确认");
      this.rightLabelWidth = this.font.stringWidth("取消");
    } else {
      this.leftLabelWidth = this.font.stringWidth("取消");
      this.rightLabelWidth = this.font.stringWidth("确认");
    }

    this.state = 5;
  }

  /**
   * The same OK command serves both forms. State 14 takes the phone number and starts the captcha
   * fetch; any other state sends the captcha field text with the score and starts the upload.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c == this.okCommand) {
      this.display.setCurrent(this);
      if (this.state == 14) {
        this.phoneNumber = this.inputField.getString();
        this.scoreSession.fetchCaptcha(this.phoneNumber);
        this.lastActivityTime = System.currentTimeMillis();
        this.currentTime = this.lastActivityTime;

        this.form.deleteAll();
        this.inputField = null;
        this.form = null; this.okCommand = null;
        startCaptchaDownload();

        return;
      }
      // Both branches reset the timeout base and drop the form objects; this one shows the upload
      // line in a three-line-height viewport and polls in state 9.
      this.scoreSession.submitScore(this.inputField.getString(), this.score);
      this.lastActivityTime = System.currentTimeMillis();
      this.currentTime = this.lastActivityTime;

      this.form.deleteAll();
      this.captchaItem = null;
      this.inputField = null;
      this.form = null; this.okCommand = null;
      this.logText = null;
      this.logText = "> ";
      this.currentLine = null;
      this.currentLine = "正在上传积分...";
      this.textView.setText(this.logText + "%c0%" + this.currentLine + "%c%");
      this.viewportHeight = (this.canvasHeight - this.lineHeight * 3 - 8);
      this.state = 9;
      this.scrollOffset = 0;
    }
  }

  /**
   * Gets the row pairs for the current page and sizes the list: each pair with a non-empty first
   * entry adds a two-line box plus a 2 px gap, and the last gap is removed; e.g. three rows with
   * 16 px lines give 3 * 34 - 2 = 100.
   */
  private void loadRankRows()
  {
    this.rankRows = null;
    this.rankRows = this.scoreSession.getRankRows(this.rankIndex);
    int valueCount = this.rankRows == null ? 0 : this.rankRows.length;
    this.viewportHeight = (this.canvasHeight - this.lineHeight * 3 - 8);
    this.contentHeight = 0;
    for (int i = 0; i < valueCount >> 1; i++) {
      if ((this.rankRows[(i << 1)] != null) && (!this.rankRows[(i << 1)].equals("")))
        this.contentHeight += (this.lineHeight << 1) + 2;
    }
    if (this.contentHeight > 0) this.contentHeight -= 2;
    this.scrollOffset = 0;
    // Bottom label widths for the leaderboard and back labels, which pointerPressed uses as tap
    // areas.
    if (this.leftHanded == 0) {
      this.leftLabelWidth = this.font.stringWidth("排行榜");
      this.rightLabelWidth = this.font.stringWidth("返回游戏");
    } else {
      this.leftLabelWidth = this.font.stringWidth("返回游戏");
      this.rightLabelWidth = this.font.stringWidth("排行榜");
    }
  }

  /**
   * Draws the board title centered, a rule, and the row boxes clipped below the title. Rows are
   * walked from the last pair to the first, so the last pair is numbered 1 at the top; a row is
   * highlighted when its top-down position equals selectedRank. Drawing stops once the next box
   * would start past the bottom bar.
   */
  private void drawRankList(Graphics g) {
    int textWidth;
    if (this.contentHeight > this.viewportHeight)
      textWidth = this.canvasWidth - 16;
    else {
      textWidth = this.canvasWidth - 8;
    }

    g.setColor(16776960);
    g.setFont(this.font);
    int y = this.lineHeight + 4;
    g.drawString(this.scoreSession.getName(this.rankIndex), this.canvasWidth >> 1, y + 1, 17);
    y += this.lineHeight;
    g.setColor(16777215);
    g.fillRect(4, y, textWidth, 1);
    g.setColor(16776960);
    y = (this.lineHeight << 1) + 8 - this.scrollOffset;

    g.setClip(4, (this.lineHeight << 1) + 8, this.canvasWidth - 8, this.canvasHeight - this.lineHeight * 3 - 12);

    if (this.rankRows != null)
    {
      for (int i = (this.rankRows.length >> 1) - 1; i >= 0; i--) {
        if ((this.rankRows[(i << 1)] != null) && (this.rankRows[((i << 1) + 1)] != null)) {
          if ((this.rankRows.length >> 1) - 1 - i == this.selectedRank)
            g.setColor(16776960);
          else {
            g.setColor(16777215);
          }
          g.drawRect(4, y, textWidth - 1, this.lineHeight << 1);
          g.fillRect(4, y + this.lineHeight, textWidth, 1);
          int serialWidth = 0;
          g.drawString((this.rankRows.length >> 1) - i + "", 6, y + 2, 20);
          // The serial column is at least lineHeight wide and is followed by a vertical divider on
          // the first line.
          serialWidth = Math.max(this.lineHeight, this.font.stringWidth((this.rankRows.length >> 1) - i + ""));
          g.fillRect(6 + (serialWidth + 2), y, 1, this.lineHeight);
          if (this.rankRows[(i << 1)] != null)
            g.drawString(this.rankRows[(i << 1)], textWidth + 2, y + 2, 24);
          if (this.rankRows[((i << 1) + 1)] != null)
            g.drawString(this.rankRows[((i << 1) + 1)], 6, y + this.lineHeight + 2, 20);
          y += (this.lineHeight << 1) + 2;
          if (y >= this.canvasHeight - this.lineHeight - 4)
            break;
        }
      }
    }
    drawScrollbar(g);
    g.setClip(0, this.canvasHeight - this.lineHeight, this.canvasWidth, this.lineHeight);
    g.setColor(16777215);
    if (this.scoreSession.getCount() > 1) {
      g.setColor(16777215);
      String pageInfo = this.rankIndex + 1 + "/" + this.scoreSession.getCount();
      this.font.stringWidth(pageInfo);
      g.drawString(pageInfo, this.canvasWidth >> 1, this.canvasHeight - 2, 33);
    }
    if (this.leftHanded == 0)
      g.drawString("返回游戏", this.canvasWidth - 2, this.canvasHeight - 2, 40);
    else
      g.drawString("返回游戏", 2, this.canvasHeight - 2, 36);
  }

  /**
   * Shows the download line and moves to state 8, where tick polls the session for the captcha
   * image under the 30 s timeout.
   */
  private void startCaptchaDownload()
  {
    this.logText = null;
    this.logText = "> ";
    this.currentLine = null;
    this.currentLine = "正在下载图形验证码...";
    this.textView.setText(this.logText + "%c0%" + this.currentLine + "%c%");
    this.viewportHeight = (this.canvasHeight - this.lineHeight * 3 - 8);
    this.state = 8;
    this.scrollOffset = 0;
  }
}
