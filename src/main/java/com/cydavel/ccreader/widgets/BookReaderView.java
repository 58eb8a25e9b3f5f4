/*
 * Splits a book chapter's content elements into screen pages and draws them on the reading surface
 * that BaseReadView provides. layoutPages walks the elements once. It breaks text into lines with
 * the text paint, stacks images, and stores each page as a list of TextSpan ranges. drawPage and
 * drawLines later replay those spans with the same vertical advances, so the drawing matches the
 * layout. The first page opens with four blank spans that reserve room for the chapter title. A
 * TextSelectController draws the lines and calls back into getLayout and drawLayout. Font size,
 * line spacing and style changes re-run the layout from the first character of the current page,
 * so the reader keeps their place.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.util.ImageLoader;
import com.cydavel.ccreader.util.ReadConfig;
import com.cydavel.ccreader.util.ReadTheme;
import com.cydavel.ccreader.widgets.text.TextRenderer;
import com.cydavel.ccreader.widgets.text.TextSelectController;
import com.cydavel.graphics.DrawUtil;
import com.cydavel.model.ContentElement;
import com.cydavel.model.ImageElement;
import com.cydavel.model.Page;
import com.cydavel.model.TextElement;
import com.cydavel.model.TextSpan;
import com.cydavel.model.book.data.BookContent;

import java.util.ArrayList;
import java.util.HashMap;

/** 电子书阅读VIEW */
public class BookReaderView extends BaseReadView implements TextSelectController.LayoutProvider {
    /**
     * Chapter being shown; it is released when replaced in loadContent and in releaseContent.
     */
    private BookContent content;

    /**
     * One Page per screen; page number n (1-based) sits at index n - 1. Each layoutPages run
     * replaces the whole list.
     */
    private ArrayList<Page> pages;

    /**
     * Horizontal centre for the large title on the first page; loadBackground sets it to half the
     * view width.
     */
    private int titleX;

    /**
     * Offscreen buffer used only while a text selection is active; onDraw creates it on demand and
     * drops it when selection ends.
     */
    private Bitmap pageBitmap;
    private Canvas pageCanvas;

    private ReadParams paramGetter;

    private TextSelectController textSelectHelper;

    private String chapterName;

    private String contentID;

    /**
     * Extra pixels added both above and below every text line, so one line advances lineHeight + 2
     * * lineSpacing.
     */
    private int lineSpacing;

    /**
     * Cached lineHeight + 2 * lineSpacing from the last layout; it must equal what drawTextLine
     * returns, or drawn pages would drift from the layout.
     */
    private int lineStride;

    private boolean flagM = false;

    private boolean flagN = false;


    public BookReaderView(Context context) {
        super(context);
    }

    public BookReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws one image with its top edge at lineTop and returns the vertical space it took. It
     * returns 0 when the element is null, or has no usable bitmap and an empty path. The box size
     * comes from the element's declared size, shrunk to the view width or to the height left on
     * the page. The decoded bitmap is then shrunk to fit that box and centred in it. Example:
     * declared 800x600, view width 400, 500 px left. Width overflow as height is 400*600/800 =
     * 300, more than the height overflow of 100, so the box becomes 400x300 and 300 is returned.
     */
    private int drawImage(Canvas canvas, ImageElement imageElement, int lineTop) {
        int lineHeight = 0;
        if (imageElement != null) {
            Bitmap image = imageElement.getBitmap();
            if ((image == null) || (image.isRecycled())) {
                if (TextUtils.isEmpty(imageElement.getPath())) {
                    return lineHeight;
                }
                // A loaded bitmap is cached on the element so later draws skip loading. The
                // placeholder below is not cached, so loading is retried on every draw until it
                // succeeds.
                image = ImageLoader.loadBitmap(contentID, imageElement.getPath());
                if (image == null) {
                    image = BitmapFactory.decodeResource(getResources(),
                            R.drawable.stream_magazine_get_img_ing);
                } else {
                    imageElement.setBitmap(image);
                }
            }

            int bitmapWidth = imageElement.getWidth();
            int bitmapHeight = imageElement.getHeight();
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int maxWidth = viewWidth;
            // 可用高度，缩放后即图片区域的高度
            lineHeight = contentHeight + paddingTop - lineTop;
            RectF rectF = new RectF();
            boolean widthScaleNeeded = (bitmapWidth > maxWidth);
            boolean heightScaleNeeded = (bitmapHeight > lineHeight);
            if (widthScaleNeeded || heightScaleNeeded) {
                // Picks the axis with the larger overflow: the width overflow is converted to the
                // height it would remove at the element's aspect ratio. If width wins, the box
                // becomes maxWidth wide and proportionally tall. Otherwise the box keeps the full
                // remaining height and its width is scaled to match.
                if (((bitmapWidth - maxWidth) * bitmapHeight / bitmapWidth) > (bitmapHeight - lineHeight)) {
                    lineHeight = bitmapHeight * maxWidth / bitmapWidth;
                    bitmapWidth = maxWidth;
                } else {
                    bitmapWidth = bitmapWidth * lineHeight / bitmapHeight;
                }
            } else {
                // Fits as declared, so the box is exactly the declared height and width.
                lineHeight = bitmapHeight;
            }
            widthScaleNeeded = (imageWidth > bitmapWidth);
            heightScaleNeeded = (imageHeight > lineHeight);
            // Unlike the box step, this compares raw pixel overflows, then scales the bitmap
            // proportionally along the chosen axis. Example: a 1600x1200 bitmap into a 400x300 box
            // overflows by 1200 in width and 900 in height, so it becomes 400x300.
            if (widthScaleNeeded || heightScaleNeeded) {
                if (imageWidth - bitmapWidth > imageHeight - lineHeight) {
                    imageHeight = imageHeight * bitmapWidth / imageWidth;
                    imageWidth = bitmapWidth;
                } else {
                    imageWidth = imageWidth * lineHeight / imageHeight;
                    imageHeight = lineHeight;
                }
            }
            // Shift binds looser than subtraction, so this is half of (lineHeight - imageHeight),
            // centring the image in the box it takes. It is clamped to 0 below when the image is
            // taller.
            int offsetTop = lineHeight - imageHeight >> 1;
            if (offsetTop < 0) {
                offsetTop = 0;
            }
            canvas.save();
            // Centres across the whole view width, not the text column; a wider image is clamped
            // to start at the left edge.
            int offSetX = viewWidth - imageWidth >> 1;
            if (offSetX < 0) {
                offSetX = 0;
            }
            int top = offsetTop + lineTop;
            // The source rect covers the whole bitmap; the destination rectF does the scaling.
            Rect r = new Rect(0, 0, image.getWidth(), image.getHeight());
            rectF.set(offSetX, top, offSetX + imageWidth, top + imageHeight);
            canvas.drawBitmap(image, r, rectF, imagePaint);
            canvas.restore();
        }
        return lineHeight;
    }

    /**
     * Draws one laid-out line through the selection controller, passing this view as the
     * LayoutProvider that measures and justifies it. span.end is exclusive, so span.end - 1 is the
     * last character index. Returns the same stride that layoutPages charged for the line.
     */
    private int drawTextLine(Canvas canvas, String text, TextElement ele,
            int top, int left, TextSpan span, int contentWidth) {
        // The line sits lineSpacing below its slot's top, leaving an equal gap beneath it.
        top += lineSpacing;
        textSelectHelper.drawText(canvas, text, span.start, span.end - 1, left,
                top, textPaint, contentWidth, this);
        return lineSpacing * 2 + lineHeight;
    }

    /**
     * Paints a full page: the background, the running chapter header, then each span of page
     * pageNo (1-based). The spans use the vertical advances layoutPages charged and are bracketed
     * by the controller's preDraw and postDraw. onDraw passes its offscreen buffer as
     * selectionBitmap; drawContent passes null.
     */
    private void drawPage(Canvas canvas, int pageNo, Bitmap selectionBitmap) {
        Paint paint = new Paint();
        if (backgroundBitmap != null && (!backgroundBitmap.isRecycled())) {
            DrawUtil.drawBackground(canvas, backgroundBitmap, viewWidth, viewHeight, drawMode);
        } else {
            paint.reset();
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
        }
        int top = paddingTop;

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(titleFontSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // The body starts below the header band, whose height is the title font's full
        // top-to-bottom extent.
        top += fm.bottom - fm.top;
        int titleYOffset = paddingTop - titleOffset;
        // Page 1 shows the large title inside its reserved blank lines instead of the small
        // header.
        if (pageNo != 1) {
            canvas.drawText(fitText(textPaint, chapterName), textX, titleYOffset, textPaint);
            if (content.logoType == 1) {
                drawLogo(canvas, titleYOffset);
            }
        }
        textPaint.setTextSize(contentFontSize);
        // Converts the 1-based page number to a list index; 0 stays 0.
        int curPage = pageNo > 0 ? pageNo - 1 : pageNo;
        if (pages != null && curPage <= pageCount - 1) {
            ArrayList<ContentElement> elements =content.elements;
            Page page = pages.get(curPage);
            // True when the previous text line ended its element, so the next text line gets
            // paragraph spacing, as addParagraphSpacing does in layoutPages.
            boolean flag = false;
            String text = content.text.toString();
            textSelectHelper.preDraw(textPaint, curPage);
            for (int i = 0; i < page.spans.size(); i++) {
                TextSpan span = page.spans.get(i);
                if (span.elementIndex == -1) {// 空行
                    // The third of the four blank lines at the top of the first page holds the
                    // chapter title; clipTop steps back one line so the title lands in that slot.
                    if (curPage == 0 && 2 == i) {
                        float clipTop = top - lineHeight;
                        int clipWidth = viewWidth - textX - paddingRight;
                        TextRenderer.drawTitle(canvas, chapterName, titleX, clipTop, textPaint, clipWidth);
                    }
                    top += lineHeight;
                } else {
                    ContentElement ele = elements.get(span.elementIndex);
                    String eleType = ele.getType();
                    if (eleType.equals("text") && !TextUtils.isEmpty(((TextElement) ele).getText())) {
                        if (flag) {
                            flag = false;
                            top += getParagraphSpacingSize();
                        }
                        int addH = drawTextLine(canvas, text, (TextElement) ele, top, textX,
                                span, textWidth);
                        top += addH;
                        // Set only on a line whose span.end equals the element's end position,
                        // that is, its last line.
                        flag = ele.getEndPosition() == span.end;
                    } else if (eleType.equals("image")) {
                        if (flag) {
                            flag = false;
                        }
                        // An image advances by its drawn height plus one blank line, matching
                        // height = newHeight + lineHeight in layoutPages.
                        top += drawImage(canvas, (ImageElement) ele, top);
                        top += lineHeight;
                    }
                }
            }
            textSelectHelper.postDraw(canvas, textPaint, selectionBitmap);
        }
    }

    /**
     * Restores a reading position during layout. If the offset falls within this page, from its
     * first span's start up to but not including its last span's end, the page becomes current.
     * currentPageNum is 1-based, equal to the list size right after the page is added. A true
     * result tells callers to stop checking; negative offsets and empty pages return false. The
     * first page begins with blank spans whose start is -1, so any offset below that page's last
     * end lands on page 1.
     */
    private boolean jumpToPageIfContains(Integer pageOffsetNum, Page page, int currentPageNum) {
        if (pageOffsetNum.intValue() < 0) {
            return false;
        }
        if (page.spans != null && !page.spans.isEmpty()) {
            if (page.spans.get(0).start <= pageOffsetNum.intValue()
                    && page.spans.get(page.spans.size() - 1).end > pageOffsetNum.intValue()) {
                setCurrentPage(currentPageNum);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the logo right-aligned inside the right padding, stretched between titleOffset - 3 and
     * the header baseline; the resource is decoded on every call.
     */
    private void drawLogo(Canvas canvas, int top) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.migu_logo);
        int width = bmp.getWidth();
        Rect rect = new Rect();
        rect.left = viewWidth - width - paddingRight;
        rect.bottom = top;
        rect.top = titleOffset - 3;
        rect.right = viewWidth - paddingRight;
        canvas.drawBitmap(bmp, null, rect, textPaint);
    }

    /**
     * Paragraph gap of a third of a line with integer division: a 40 px line gives 13 px.
     */
    private int getParagraphSpacingSize() {
        return lineHeight / 3;
    }

    /**
     * Rebuilds pages from scratch and makes current the page that holds character offset
     * pageOffset. One running offset counts the characters of each text element in turn plus one
     * unit per image. Drawing and getCurLineString use these ranges as indices into content.text.
     * Each text line costs lineStride; a page closes when the next line would push it past
     * contentHeight, and that line opens the next page. Example: contentHeight 1000, lineHeight 40
     * and lineSpacing 5 give a stride of 50. The first page's blank lines use 160, so it holds 16
     * lines; later pages hold 20.
     */
    private void layoutPages(int pageOffset) {
        ArrayList<Page> currentPages = new ArrayList<Page>();
        textPaint.setTextSize(contentFontSize);
        lineHeight = fitLineHeight(textPaint);
        // Must match drawTextLine's return value, which it must mirror line for line.
        lineStride = lineHeight + lineSpacing * 2;
        Page currentPage = new Page();
        // 生成一个副本，便于对List进行处理
        ArrayList<ContentElement> copyContentList = new ArrayList<ContentElement>(content.elements);
        int height = 0;
        boolean addParagraphSpacing = false;
        boolean hasFound = false;
        if (copyContentList != null) {
            int contentSize = copyContentList.size();
            if (contentSize > 0) {
                int offset = 0;
                for (int i = 0; i < contentSize; i++) {
                    // Runs only before the first page is filled: it adds four blank spans
                    // (elementIndex -1) and charges one line height for each.
                    if (currentPages.size() == 0 && currentPage.spans.size() < 4) {
                        for (int k = 0; k < 4; k++) {
                            currentPage.spans.add(new TextSpan(-1, -1, -1));
                            height += lineHeight;
                        }
                    }

                    ContentElement element = copyContentList.get(i);
                    String contentType = element.getType();

                    if (contentType.equals("text")) {
                        String text = ((TextElement) element).getText();
                        if (!TextUtils.isEmpty(text)) {
                            if (addParagraphSpacing) {
                                addParagraphSpacing = false;
                                height += getParagraphSpacingSize();
                            }
                            int width = textWidth;
                            int txtLen = text.length();
                            for (int idx = 0; idx < txtLen; ) {
                                String tmp = text.substring(idx);
                                // breakText returns how many characters fit in the text column
                                // width; that many become one line span.
                                int c = textPaint.breakText(tmp, true, width, null);
                                idx += c;
                                TextSpan span = new TextSpan(i, offset, offset + c);
                                height += lineStride;
                                // The overflowing line moves to a new page, which therefore starts
                                // with one stride already used.
                                if (height > contentHeight) {
                                    height = lineStride;
                                    currentPages.add(currentPage);
                                    if (!hasFound) {
                                        hasFound = jumpToPageIfContains(pageOffset, currentPage,
                                                currentPages.size());
                                    }
                                    currentPage = new Page();
                                }
                                currentPage.spans.add(span);
                                offset += c;
                            }
                            // Paragraph spacing is requested only if another line would still fit
                            // on this page.
                            if (lineStride + height <= contentHeight) {
                                addParagraphSpacing = true;
                            }
                        }
                    } else if (contentType.equals("image")) {
                        if (addParagraphSpacing) {
                            addParagraphSpacing = false;
                        }
                        int imageHeight = ((ImageElement) element).getHeight();
                        int newHeight = height + imageHeight;
                        if (newHeight > contentHeight) {
                            // An image that does not fit on an empty page gets a page of its own,
                            // and the next element starts a fresh page.
                            if (height == 0) {
                                TextSpan span = new TextSpan(i, offset, offset + 1);
                                currentPage.spans.add(span);
                                currentPages.add(currentPage);
                                if (!hasFound) {
                                    hasFound = jumpToPageIfContains(pageOffset, currentPage,
                                            currentPages.size());
                                }
                                currentPage = new Page();
                                height = 0;
                                continue;
                            }
                            // Otherwise the current page is closed and the image opens the next
                            // one, its height capped at a full page.
                            newHeight = imageHeight > contentHeight ? contentHeight : imageHeight;
                            currentPages.add(currentPage);
                            if (!hasFound) {
                                hasFound = jumpToPageIfContains(pageOffset, currentPage,
                                        currentPages.size());
                            }
                            currentPage = new Page();
                        }
                        TextSpan span = new TextSpan(i, offset, offset + 1);
                        currentPage.spans.add(span);
                        // A blank line of gap always follows an image. When the image fitted,
                        // newHeight already includes the earlier height.
                        height = newHeight + lineHeight;
                        offset += 1;
                    }
                }
                // Skipped when the last image filled a page alone and reset height to 0, so no
                // empty trailing page is added; with no elements pageCount becomes 0.
                if (height != 0) {
                    currentPages.add(currentPage);
                    if (!hasFound) {
                        hasFound = jumpToPageIfContains(pageOffset, currentPage,
                                currentPages.size());
                    }
                }
            }
        }
        pageCount = currentPages.size();
        if (pages != null) {
            pages.clear();
        }
        pages = currentPages;
    }

    /**
     * Passes the first character offset of the current page so the relayout keeps the reader on
     * the same text.
     */
    private void refreshCurrentLayout() {
        int position = getWordPositionByPageNumAndLineNum();
        layoutPages(position);
    }

    /**
     * LayoutProvider callback: measures characters start..end as one line at (x, y) and justifies
     * it to width.
     */
    @Override
    public TextRenderer.LineLayout getLayout(String text, int start, int end, int x,
                            int y, Paint paint, int width) {
        TextRenderer.LineLayout layout = TextRenderer.createLayout(text, start, end, x, y, paint);
        TextRenderer.justify(text, start, end, x, y, width, layout);
        return layout;
    }

    @Override
    protected void drawContent(Canvas canvas, int pageNo) {
        drawPage(canvas, pageNo, null);
    }

    /**
     * LayoutProvider callback that paints a measured line; rects is handed on to
     * TextRenderer.drawText.
     */
    @Override
    public void drawLayout(Canvas canvas, String text, int start, int end,
            int x, int y, Paint paint, HashMap<Integer, RectF> rects) {
        TextRenderer.drawText(canvas, text, start, end, x, y, paint, rects);
    }

    /**
     * Replaces the shown content with book and lays it out so the page holding wordPosition
     * becomes current, then draws and renders it. The work is posted through runOnLayout; a null
     * book leaves the current content in place.
     */
    public void loadContent(final BookContent book, final boolean isLastPage, final int wordPosition, final boolean keepPostion) {
        runOnLayout(new Runnable() {

            @Override
            public void run() {
                prepareDraw();
                if (book != null) {
                    if (content != null) {
                        content.release();
                    }
                    content = book;
                    layoutPages(wordPosition);
                    drawCurrent(null);
                    renderPage(isLastPage, getCurrentPage(), keepPostion);
                }
            }
        });
    }

    /**
     * Sets the title centre and swaps the background bitmap, recycling the old one before decoding
     * the new one. Plain-colour themes clear the bitmap, so drawing falls back to filling
     * backgroundColor.
     */
    @Override
    protected void loadBackground() {
        titleX = viewWidth / 2;
        if (!ReadTheme.isPlainColor(backgroundIndex)) {
            if (backgroundBitmap != null && (!backgroundBitmap.isRecycled())) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
                System.gc();
            }
            backgroundBitmap = decodeBackground(ReadTheme.getBackground(backgroundIndex));
        } else {
            backgroundBitmap = null;
        }
    }

    /**
     * Draws only the background and the small chapter header, with no body lines.
     */
    @Override
    protected void drawTitlePage(Canvas canvas) {
        Paint paint = new Paint();
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            DrawUtil.drawBackground(canvas, backgroundBitmap, viewWidth, viewHeight, drawMode);
        } else {
            paint.reset();
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
        }

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(titleFontSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        int titleYOffset = paddingTop - titleOffset;
        canvas.drawText(fitText(textPaint, chapterName), textX, titleYOffset, textPaint);
        if (content != null && content.logoType == 1) {
            drawLogo(canvas, titleYOffset);
        }
    }

    /**
     * Draws only the body lines of page pageNo, with the same span walk as drawPage. It adds no
     * background, header or selection postDraw, and its starting top uses the content font's
     * height rather than the title font's.
     */
    @Override
    protected void drawLines(Canvas canvas, int pageNo) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(contentFontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);

        int top = paddingTop;
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();

        top += fm.bottom - fm.top;
        int curPage = pageNo > 0 ? pageNo - 1 : pageNo;
        if (pages != null && curPage <= pageCount - 1) {
            ArrayList<ContentElement> elements = content.elements;
            Page page = pages.get(curPage);
            boolean flag = false;
            String text = content.text.toString();
            textSelectHelper.preDraw(textPaint, curPage);
            for (int i = 0; i < page.spans.size(); i++) {
                TextSpan span = page.spans.get(i);
                if (span.elementIndex == -1) {// 空行
                    if (curPage == 0 && 2 == i) {
                        float clipTop = top - lineHeight;
                        int clipWidth = viewWidth - textX - paddingRight;
                        TextRenderer.drawTitle(canvas, chapterName, titleX, clipTop, textPaint, clipWidth);
                    }
                    top += lineHeight;
                } else {
                    ContentElement ele = elements.get(span.elementIndex);
                    String eleType = ele.getType();
                    if (eleType.equals("text") && !TextUtils.isEmpty(((TextElement) ele).getText())) {
                        if (flag) {
                            flag = false;
                            top += getParagraphSpacingSize();
                        }

                        int addH = drawTextLine(canvas, text, (TextElement) ele, top, textX, span,
                                textWidth);
                        top += addH;
                        flag = ele.getEndPosition() == span.end;
                    } else if (eleType.equals("image")) {
                        if (flag) {
                            flag = false;
                        }
                        top += drawImage(canvas, (ImageElement) ele, top);
                        top += lineHeight;
                    }
                }
            }
        }
    }

    /**
     * Returns a character offset for the page. That is 0 for page 1, the last span's end on the
     * final page, and otherwise the midpoint of the last span, e.g. 135 for a last span of
     * 120..150. pageNum must be within 1..pages.size().
     */
    @Override
    protected int getWordPositionOfPage(int pageNum) {
        if (pageNum == 1) {
            return 0;
        }
        ArrayList<TextSpan> textSpans = pages.get(pageNum - 1).spans;
        if (pageNum == getPageNum()) {
            return textSpans.get(textSpans.size() - 1).end;
        }
        int startPosition = textSpans.get(textSpans.size() - 1).start;
        int endPosition = textSpans.get(textSpans.size() - 1).end;
        return (startPosition + endPosition) / 2;
    }

    public String getContentID() {
        return contentID;
    }

    public StringBuilder getContentText() {
        return (content != null ? content.text : null);
    }

    /**
     * Returns the text of the first non-blank line on the current page. It returns "" when there
     * is no layout, the page is out of range, or every span is blank.
     */
    public String getCurLineString() {
        if (pages == null || pages.isEmpty()) {
            return "";
        }
        TextSpan span = null;
        int currentPageNum = getCurrentPage() - 1;
        if (currentPageNum < 0 || currentPageNum >= pages.size()) {
            return "";
        }
        Page currentPage = pages.get(currentPageNum);
        if (currentPage.spans != null) {
            for (int i = 0; i < currentPage.spans.size(); i++) {
                span = currentPage.spans.get(i);
                if (span.start >= 0) {
                    break;
                }
            }
        }
        if (span != null && span.start >= 0) {
            return content.text.substring(span.start, span.end);
        }
        return "";
    }

    /**
     * Returns the character count of the content text, not a page count.
     */
    @Override
    protected int getPageTotal() {
        return content.text.length();
    }

    /**
     * Collects style values from the ReadParams getter when one is set, otherwise from stored
     * config and settings. As a side effect it updates lineSpacing, and with a getter it also
     * replaces backgroundBitmap.
     */
    @Override
    protected AbsBaseReadView.SettingParam getSettingParam() {
        AbsBaseReadView.SettingParam param = new AbsBaseReadView.SettingParam();
        if (paramGetter == null) {
            param.fontSize = ReadConfig.getFontSize(bookId);
            param.textColor = settings.getTextColor();
            param.backgroundIndex = settings.getBackgroundIndex();
            param.backgroundColor = ReadTheme.getBackgroundColor(ReadTheme.getBackground(bookId));
            lineSpacing = ReadConfig.getLineSpacing(getContext());
        } else {
            param.fontSize = paramGetter.getFontSize();
            param.textColor = paramGetter.getTextColor();
            param.backgroundColor = paramGetter.getBackgroundColor();
            backgroundBitmap = paramGetter.getBackgroundBitmap();
            lineSpacing = paramGetter.getLineSpacing();
        }
        return param;
    }

    /**
     * Returns the end of the last span on the current page that has one, skipping blank spans
     * whose end is -1. It returns 1 when there is no layout or the page is out of range.
     */
    public int getWordLastPositionByPageNumAndLineNum() {
        if (pages == null || pages.isEmpty()) {
            return 1;
        }
        int currentPageNum = getCurrentPage() - 1;
        if (currentPageNum < 0 || currentPageNum >= pages.size()) {
            return 1;
        }
        Page page = pages.get(currentPageNum);
        if (page.spans != null) {
            for (int i = page.spans.size() - 1; i >= 0; i--) {
                TextSpan span = page.spans.get(i);
                if (span.end >= 0) {
                    return span.end;
                }
            }
        }
        return 1;
    }

    /**
     * Returns the first non-negative span start on the current page, the anchor kept across
     * relayouts, or 1 as the same fallback.
     */
    public int getWordPositionByPageNumAndLineNum() {
        if (pages == null || pages.isEmpty()) {
            return 1;
        }
        int currentPageNum = getCurrentPage() - 1;
        if (currentPageNum < 0 || currentPageNum >= pages.size()) {
            return 1;
        }
        Page page = pages.get(currentPageNum);
        if (page.spans != null) {
            for (int i = 0; i < page.spans.size(); i++) {
                TextSpan span = page.spans.get(i);
                if (span.start >= 0) {
                    return span.start;
                }
            }
        }
        return 1;
    }

    /**
     * Releases the content's resources and empties the page list in place.
     */
    @Override
    protected void releaseContent() {
        if (content != null) {
            content.release();
        }
        if (pages != null) {
            pages.clear();
        }
    }

    /**
     * Relayouts around the current page and renders it. Nothing happens without content, so
     * setters called earlier take effect at the next layout.
     */
    @Override
    protected void refreshLayout() {
        if (content != null) {
            refreshCurrentLayout();
            renderPage(false, getCurrentPage(), false);
        }
    }

    /**
     * A null finished value counts as neither finished nor incomplete.
     */
    @Override
    public boolean isFinishedReading() {
        return (content != null && content.finished != null) ? content.finished.booleanValue() : false;
    }

    @Override
    public boolean isIncomplete() {
        return (content != null && content.finished != null) ? !content.finished : false;
    }

    /**
     * Re-reads style settings and acts only if one of them changed. A font size change triggers a
     * relayout around the reading position and clamps the current page when the chapter now has
     * fewer pages. Other changes only update colours and background. Either way the page is
     * re-rendered.
     */
    public void refreshStyle() {
        int newBackgroundIndex = settings.getBackgroundIndex();
        int newTextFontSize = ReadConfig.getFontSize(bookId);
        int newTextFontColor = settings.getTextColor();
        int newTextBackgroundColor = settings.getBackgroundColor();
        if (newBackgroundIndex != backgroundIndex || newTextFontSize != contentFontSize
                || newTextFontColor != textColor || newTextBackgroundColor != backgroundColor) {
            if (newTextFontSize != contentFontSize) {
                applyBackground(newBackgroundIndex);
                textColor = newTextFontColor;
                contentFontSize = newTextFontSize;
                refreshCurrentLayout();
                if (getCurrentPage() > pageCount) {
                    setCurrentPage(pageCount);
                }
            } else {
                textColor = newTextFontColor;
                backgroundColor = newTextBackgroundColor;
                applyBackground(newBackgroundIndex);
            }
            renderPage(false, getCurrentPage(), false);
        }
    }

    /**
     * While a selection is active, each frame clears a reused offscreen RGB_565 buffer, draws the
     * page into it and copies it to the screen. Otherwise the buffer is dropped and the base class
     * draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        boolean selecting = textSelectHelper != null ? textSelectHelper.isSelecting() : false;
        if (selecting) {
            prepareDraw();
            if (pageBitmap == null) {
                pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
                pageCanvas = new Canvas(pageBitmap);
            }
            pageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawPage(pageCanvas, getCurrentPage(), pageBitmap);
            canvas.drawBitmap(pageBitmap, 0F, 0F, null);
        } else {
            pageBitmap = null;
            pageCanvas = null;
            super.onDraw(canvas);
        }
    }

    /**
     * Picks up a line spacing change from stored config and relayouts only when it differs.
     */
    public void updateMarginIfChanged() {
        int padding = ReadConfig.getLineSpacing(getContext());
        if (padding != lineSpacing) {
            lineSpacing = padding;
            refreshLayout();
        }
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public void setFontSize(int fontSize) {
        if (fontSize != contentFontSize) {
            contentFontSize = fontSize;
            refreshLayout();
        }
    }

    public void setLineSpacing(int spacing) {
        if (spacing != lineSpacing) {
            lineSpacing = spacing;
            refreshLayout();
        }
    }

    public void setParamGetter(ReadParams getter) {
        paramGetter = getter;
    }

    /**
     * Lets the controller trigger a relayout when selection starts, read the 0-based index of the
     * current page, and request a redraw. postInvalidate may be called from any thread.
     */
    public void setTextSelectHandler(TextSelectController handler) {
        textSelectHelper = handler;
        textSelectHelper.setSelectionHost(new TextSelectController.SelectionHost() {

            @Override
            public void start() {
                refreshLayout();
            }

            @Override
            public int getPosition() {
                return getCurrentPage() - 1;
            }

            @Override
            public void invalidate() {
                postInvalidate();
            }
        });
    }

    /**
     * External source of style values; when set, getSettingParam reads from it instead of stored
     * config.
     */
    public interface ReadParams {
        public int getFontSize();

        public int getTextColor();

        public int getBackgroundColor();

        public Bitmap getBackgroundBitmap();

        public int getLineSpacing();
    }
}
