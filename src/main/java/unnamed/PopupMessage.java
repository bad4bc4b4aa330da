/*
 * Shows a modal message box at fixed coordinates on a 176 by 208 screen, with up to two soft-key
 * labels chosen from button bit flags. open and openDefault store the text, request id, buttons
 * and listener and make the box visible. paint draws the frame, the message (through
 * TextRenderer's text box or this class's own wrapping and scrolling), the selection highlight and
 * the labels, and it is paint that derives the labels from buttonMode. handleKey moves the
 * selection and, on confirm, reports the chosen button to listener.onMessageResult, hiding the box
 * once a result is reported. Its label checks therefore see what the last paint set, and the
 * wrapping and scroll state is static, shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMessage {

    /**
     * Starts with index 0 selected, where the other constructor starts with 1; both load the icons
     * that paint draws.
     */
    public PopupMessage(int unused) {
        selectedIndex = 0;
        buttonMode = 0;        			
        defaultLeftSoftKey = null;
        defaultRightSoftKey = null;
        loadIcons();
    }
    
    public PopupMessage() {
        selectedIndex = 1;
        buttonMode = 0;        			
        defaultLeftSoftKey = null;
        defaultRightSoftKey = null;
        loadIcons();
    }
    
    /**
     * Returns a lazily created TextRenderer shared by every popup.
     */
    public static TextRenderer getTextRenderer() {
        if (textRenderer == null) {
            textRenderer = new TextRenderer();
        }
        return textRenderer;
    }
    
    /**
     * The first failed load also skips the second one, and failures are only printed.
     */
    private void loadIcons() {
		try {
			optionIcon=ImageUtil.loadImage("/popmsg_option.png");
			decoTopIcon=ImageUtil.loadImage("/Tips.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * isDefault true draws the message through TextRenderer's text box, false through
     * drawWrappedText.
     */
    public final void open(final int id, final String message, final int buttons, final ImageSource listener, boolean isDefault) {
    	this.isDefault=isDefault;
        
        show(id, message, buttons, listener,  PopupMessage.MSG_BOX_WIDTH, PopupMessage.MSG_BOX_HEIGHT - 22);
    }
    
    /**
     * Passes id -1, MSG_BTN_OK and isDefault true whatever buttons and isDefault it is given, so
     * the box always gets a single right label and the TextRenderer drawing path.
     */
    public final void openDefault(final String message, final int buttons, final ImageSource listener, boolean isDefault) {
        this.open(-1, message, PopupMessage.MSG_BTN_OK, listener, true);
    }
    
    /**
     * Scrolling is not reset here: scrollOffset and the wrap cache are static and change only
     * inside drawWrappedText.
     */
    private void show(final int requestId, final String text, final int buttons, final ImageSource listener,
                           final int messageWidth, final int messageHeight) {
        this.messageWidth = messageWidth;
        this.requestId = requestId;
        this.message = text;
        buttonMode = buttons;
        // The labels are set again from buttonMode on the next paint.
        defaultLeftSoftKey = null;
        defaultRightSoftKey = null;
        this.listener = listener;
        visible = true;
    }
    
    
    /**
     * Returns false and draws nothing while hidden, so a caller can see whether the popup drew
     * this frame.
     */
    public final boolean paint(Graphics g) {
        if ( !visible )
            return false;
        
        int boxWidth = PopupMessage.MSG_BOX_WIDTH;
        int boxHeight = PopupMessage.MSG_BOX_HEIGHT;
		g.setColor(0xc0d090);
		
		g.fillRect(4, 30, 168, 116);
		g.setColor(0x189078);
		g.fillRect(7, 33, 162, 15);
		ImageUtil.drawRegion(g, 19, 33, decoTopIcon,0,0,decoTopIcon.getWidth(), decoTopIcon.getHeight(), Graphics.TOP|Graphics.LEFT);
		g.setColor(0x70b880);
		g.fillRect(7, 53, 162, 90);
		g.setColor(0xc0d090);
		g.fillRect(9, 53+10, 158, 78);
		
        
        /* display the message */
        int left = (SCREEN_WIDTH - messageWidth) / 2;
        int top = 50;
      // Text area height is 77 - (10 + DefaultFont.height).
      int textHeight=boxHeight -  (MSG_BOX_TITLE);
       g.setFont(DefaultFont.font);      
        if ( isDefault ) {
            getTextRenderer();
            TextRenderer.drawTextInBox( g, message, left, top, boxWidth, boxHeight );
        }
    	else
        drawWrappedText( g,  message, left+3, 30, boxWidth, textHeight);
    	
    	
        /* draw option selection; leftButton holds the left button position, rightButton the right one */
        final int leftButton[] = {60,160}, rightButton[] = {160,160};
        
        // These overwrite the initial array values, so both buttons sit at y 120, at x 50 and 120.
        leftButton[0] = 50;
        leftButton[1] = 120;
        rightButton[0] = 120;
        rightButton[1] = 120;		        

        // The lower half of optionIcon is the highlight, drawn at the selected button;
        // quarter-width slices of its top half are drawn right-anchored at the button positions,
        // the third slice only with a left label when index 1 is selected.
        if (  selectedIndex == 1 ) 
        {
            ImageUtil.drawRegion( g, rightButton[0], rightButton[1], optionIcon, 0, optionIcon.getHeight() / 2, optionIcon.getWidth() , optionIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
            if ( defaultLeftSoftKey != null )
            	ImageUtil.drawRegion( g, leftButton[0], leftButton[1], optionIcon, optionIcon.getWidth() / 4 << 1, 0, optionIcon.getWidth() / 4, optionIcon.getHeight() / 2, Graphics.TOP | Graphics.RIGHT );
            ImageUtil.drawRegion( g, rightButton[0], rightButton[1], optionIcon, optionIcon.getWidth() / 4, 0, optionIcon.getWidth() / 4, optionIcon.getHeight() / 2, Graphics.TOP | Graphics.RIGHT );	            
        }else            
            {
            ImageUtil.drawRegion( g, leftButton[0], leftButton[1], optionIcon, 0, optionIcon.getHeight() / 2, optionIcon.getWidth() , optionIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT );	            
            ImageUtil.drawRegion( g, leftButton[0], leftButton[1], optionIcon, optionIcon.getWidth() / 4, 0, optionIcon.getWidth() / 4, optionIcon.getHeight() / 2, Graphics.TOP | Graphics.RIGHT );	            
            ImageUtil.drawRegion( g, rightButton[0], rightButton[1], optionIcon, optionIcon.getWidth() / 4 << 1, 0, optionIcon.getWidth() / 4, optionIcon.getHeight() / 2, Graphics.TOP | Graphics.RIGHT );	            
        }
        
        // Later checks overwrite the right label, so BACK wins over NO and NO over OK, e.g. OK |
        // BACK shows the BACK label; only YES sets the left label. Labels are cleared only in
        // show, never here.
        if ( ( buttonMode & PopupMessage.MSG_BTN_OK ) == PopupMessage.MSG_BTN_OK )
        	defaultRightSoftKey = "\u786e\u5b9a";
        if ( ( buttonMode & PopupMessage.MSG_BTN_YES ) == PopupMessage.MSG_BTN_YES )
        	defaultLeftSoftKey = "\u662f";
        if ( ( buttonMode & PopupMessage.MSG_BTN_NO ) == PopupMessage.MSG_BTN_NO )
        	defaultRightSoftKey = "\u5426";
        if ( ( buttonMode & PopupMessage.MSG_BTN_BACK ) == PopupMessage.MSG_BTN_BACK )
        	defaultRightSoftKey = "\u8fd4\u56de";
        
        g.setColor(0xffffff);        
        if ( defaultLeftSoftKey != null )
            getTextRenderer().drawShadowedText( g, defaultLeftSoftKey, leftButton[0] + 5, leftButton[1], Graphics.TOP | Graphics.LEFT, 0, 0xffffff );
        if ( defaultRightSoftKey != null )
            getTextRenderer().drawShadowedText( g, defaultRightSoftKey, rightButton[0] + 5, rightButton[1], Graphics.TOP | Graphics.LEFT, 0, 0xffffff );

        
        return true;
    }
    
    /**
     * Text narrower than width is drawn once, centred in the box. Wider text is wrapped only when
     * it differs from lastWrappedText, then drawn in rows lineHeight + 1 apart, starting height
     * pixels below y plus scrollOffset, and only rows near the box are drawn.
     */
    private static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height) {
        Font font = DefaultFont.font;
        int lineHeight = font.getHeight();
        if (font.stringWidth(text) >= width) {
            g.setFont(font);
            if (!lastWrappedText.equals(text)) {
                String[] lines = wrapLines(text, width);
                wrappedLines = lines;
                wrappedLineCount = lines.length;
                lastWrappedText = text;
            }
            g.setClip(x, y, width, height);
            int offset = scrollOffset + height;
            for (int line = 0; line < wrappedLineCount; line++) {
                int lineY = y + line * (lineHeight + 1) + offset;
                if (lineY >= y - lineHeight && lineY <= y + height) {
                    g.drawString(wrappedLines[line], x, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            // text taller than the box scrolls upwards, shorter text is centered
            if (wrappedLineCount * (lineHeight + 1) > height) {
                // Each paint moves the text up one pixel; once the last row is above the box the
                // offset resets to 0, which starts the text again at the bottom of the box.
                scrollOffset--;
                if (wrappedLineCount * (lineHeight + 1) + offset < 0) {
                    scrollOffset = 0;
                }
            } else {
                // Sets the offset for the next paint to the centring gap, e.g. height 60 and 3
                // rows of font height 12 give (60 - 39) / 2 - 60 = -50, so rows start 10 below y;
                // the first paint of new text still uses the old offset.
                scrollOffset = (height - wrappedLineCount * (lineHeight + 1)) / 2 - height;
            }
            // Resets the clip to the whole 176 by 208 screen, not to the clip in force before.
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            g.drawString(text, x + width / 2 - font.stringWidth(text) / 2, y + height / 2 - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Breaks at the last character that still fits, not at spaces: end grows one character at a
     * time and steps back one when the substring gets too wide, and a newline ends a row and is
     * skipped by start++.
     */
    private static String[] wrapLines(String text, int width) {
        Vector lines = new Vector();
        int lineWidth = 0;
        int end = 0;
        int start = 0;
        boolean newLine = false;
        for (; end <= text.length(); end++) {
            if ((lineWidth = DefaultFont.font.stringWidth(text.substring(start, end))) > width) {
                end--;
            }
            if (end < text.length()) {
                newLine = text.substring(end, end + 1).equals("\n");
            }
            if (lineWidth >= width || newLine) {
                lines.addElement(text.substring(start, end));
                start = end;
            }
            if (newLine) {
                start++;
            }
        }
        // The loop leaves end one past text.length(), so end - 1 is the end of the text and the
        // unfinished tail becomes the last row.
        if (lineWidth < width && end > start + 1) {
            lines.addElement(text.substring(start, end - 1));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    /**
     * Consumes every key while visible and returns false only when hidden. -3 selects index 0 only
     * when a left label exists, -4 selects index 1, and KEY_NUM5 or -5 confirm.
     */
    public final boolean handleKey(int keyCode) {
        if ( visible == false )
            return false;
        
        switch ( keyCode )
        {
           
            case -3:
                if ( defaultLeftSoftKey != null )
                	selectedIndex =0;
                break;            
            case -4:
              	selectedIndex =1;
                break;
            case Canvas.KEY_NUM5:
            case -5:
                // Index 0, or index 1 with no left label, confirms through dispatchConfirm, and
                // the box hides only if that reported a result.
                if ( selectedIndex == 0 )
                    visible = !dispatchConfirm();
                else
                {
                    if ( defaultLeftSoftKey == null )
                        visible = !dispatchConfirm();
                    else
                    {
                        boolean handled = false;
                        
                        // With a left label, index 1 reports the first of NO, BACK and FREEZE set
                        // in buttonMode and stays visible when none of them is set.
                        if ( ( buttonMode & PopupMessage.MSG_BTN_NO ) == PopupMessage.MSG_BTN_NO )
                        {
                        	listener.onMessageResult( requestId, PopupMessage.MSG_BTN_NO );
                            handled = true;
                        }
                        else
                            if ( ( buttonMode & PopupMessage.MSG_BTN_BACK ) == PopupMessage.MSG_BTN_BACK )
                            {
                            	listener.onMessageResult( requestId, PopupMessage.MSG_BTN_BACK );
                                handled = true;
                            }
                            else
                                if ( ( buttonMode & PopupMessage.MSG_BTN_FREEZE ) == PopupMessage.MSG_BTN_FREEZE )
                                {
                                	listener.onMessageResult( requestId, PopupMessage.MSG_BTN_FREEZE );
                                    handled = true;
                                }
                        
                        visible = ( handled == false );
                    }
                }
                break;
        }
        
        return true;
    }
    
    /**
     * Reports MSG_BTN_YES for both the YES and the OK flag, YES checked first, and returns false,
     * reporting nothing, when neither is set.
     */
    private boolean dispatchConfirm() {
        if ( ( buttonMode & PopupMessage.MSG_BTN_YES ) == PopupMessage.MSG_BTN_YES )
        {
        	listener.onMessageResult( requestId, PopupMessage.MSG_BTN_YES );
            return true;
        }
        
        if ( ( buttonMode & PopupMessage.MSG_BTN_OK ) == PopupMessage.MSG_BTN_OK )
        {
        	listener.onMessageResult( requestId, PopupMessage.MSG_BTN_YES );
            return true;
        }
        
        return false;
    }
        	
    private int messageWidth;

    private boolean isDefault;
    /**
     * Bit flags combined with | in buttons; paint, handleKey and dispatchConfirm each test them
     * with &.
     */
    public static final int MSG_BTN_OK = 1;
    public static final int MSG_BTN_FREEZE = 2;
    public static final int MSG_BTN_BACK = 4;
    public static final int MSG_BTN_YES = 8;
    public static final int MSG_BTN_NO = 16;
    private String defaultLeftSoftKey;
    private String defaultRightSoftKey;
    private int requestId;
    private Image optionIcon;
    private Image decoTopIcon;
    private int selectedIndex = 1;
    private String message;
    private int buttonMode;
    private boolean visible;
    private ImageSource listener;
    /**
     * Static, so every popup shares one scroll position and one wrap cache keyed by the last
     * wrapped text.
     */
    private static int scrollOffset;
    private static String lastWrappedText = "";
    private static String[] wrappedLines;
    private static int wrappedLineCount;
    private static final int SCREEN_WIDTH  = 176;
    private static final int SCREEN_HEIGHT = 208;
    private static final int MSG_BOX_MARGIN_TOP_BOTTOM = 10;
    /**
     * Height of the margin plus one font line; paint subtracts it from MSG_BOX_HEIGHT to get the
     * wrapped text area.
     */
    private static final int MSG_BOX_TITLE=MSG_BOX_MARGIN_TOP_BOTTOM+DefaultFont.height;

    private static TextRenderer textRenderer = null;
    private static final int MSG_BOX_WIDTH = SCREEN_WIDTH - 18;	
    private static final int MSG_BOX_HEIGHT = 77;
}
