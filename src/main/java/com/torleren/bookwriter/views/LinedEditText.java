/*
 * Provides a text field that can rule a line under each text row and toggle bold, italic,
 * underline and centred formatting on the current selection by adding or removing spans. Toggle
 * buttons passed to the setters get click listeners built with this view. Whenever the selection
 * moves, onSelectionChanged sets each registered button's checked state from the spans under the
 * cursor or selection, and skips any button still null. applyStyle and every text edit notify the
 * optional change listener, while scrolling and resizing both notify the optional scroll listener.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.torleren.bookwriter.paid.R;

public class LinedEditText extends AppCompatEditText{

	/**
	 * Reused by onDraw as the out-parameter of getLineBounds, so drawing allocates no Rect per
	 * frame.
	 */
	private Rect bounds;
	private Paint linePaint;
	/**
	 * Off by default; onDraw rules lines only after setShowLines(true).
	 */
	private boolean showLines=false;
	ToggleButton boldButton;
	ToggleButton italicsButton;
	private ToggleButton centreButton;
	ToggleButton underlineButton;
	OnChangedListener onChangedListener=null;
	private OnScrollChangedListener onScrollChangedListener=null;

	public LinedEditText(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		init();
	}
	public LinedEditText(Context context, AttributeSet attrs){
		super(context,attrs);
		init();
	}
	public LinedEditText(Context context){
		super(context);
		init();
	}
	
	/**
	 * Shared by all three constructors: it prepares the ruling paint in the TextMid colour and
	 * attaches the watcher that reports text edits.
	 */
	private void init(){
		bounds=new Rect();
		linePaint=new Paint();
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setColor(getResources().getColor(R.color.TextMid));
		this.addTextChangedListener(new EditTextWatcher());
	}
	public void setShowLines(boolean showLines){
		this.showLines=showLines;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Enough lines are drawn to fill the view, or one per text line when the text is longer,
		// e.g. height 600 and line height 40 give 15 lines, but 20 text lines give 20; each sits
		// one pixel below a baseline, stepping down from the first line's.
		if(showLines){
			int count = getHeight() / getLineHeight(); //get visible area height and divide by the line height to get the total number of viewable lines  
			int numLines=count; 
			if (getLineCount() > count) { //if the lines to be drawn exceed the viewable lines, set the numLines var to the total number of lines instead  
				numLines = getLineCount();  
			} 
			  
			Rect r = bounds; //get boundaries  
			Paint paint = linePaint;
			int baseline = getLineBounds(0, r); //baseline of the first line  
			int lineNum = 0;
			while (lineNum < numLines) { //loop until total lines are drawn  
				canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint); //draw a line  
				baseline += getLineHeight();
				lineNum++;
			}
		}
	    // Runs after the rules so the text is painted over them.
	    super.onDraw(canvas);
	}

	//style: 0 bold, 1 italics, 2 underline, 3 centre
	static void applyStyle(LinedEditText editText, int style){
		// The change listener is told first, even when a bare cursor later leaves the text
		// unchanged.
		if(editText.onChangedListener!=null){editText.onChangedListener.onChanged();}
		int start=editText.getSelectionStart();
		int end=editText.getSelectionEnd();
		if(start>end){//selection made backwards
			int tmp=start;
			start=end;
			end=tmp;
		}
		if(style==3){//centring toggles for the whole paragraph
			Spannable text=editText.getText();
			// Every centre span overlapping the selection is removed whole, even where it reaches
			// beyond it; a new one is added only when none was found.
			AlignmentSpan[] spans=text.getSpans(start, end, AlignmentSpan.class);
			boolean removed=false;
			for(int x=0;x<spans.length;x++){
				if(spans[x].getAlignment()==Layout.Alignment.ALIGN_CENTER){
					text.removeSpan(spans[x]);
					removed=true;
				}
			}
			if(!removed){
				String s=text.toString();
				// Paragraph bounds come from the nearest newlines, e.g. in "ab\ncd\nef" with the
				// cursor at 4 the last newline before it is at 2 and the next one at 5, so the
				// span covers 3..5, "cd".
				int paraStart=s.substring(0, start).lastIndexOf("\n");
				paraStart = paraStart!=-1 ? paraStart+1 : 0;
				int paraEnd=s.indexOf("\n", end);
				if(paraEnd==-1){paraEnd=s.length();}
				// INCLUSIVE_INCLUSIVE lets the centring grow as text is typed at either edge of
				// the paragraph.
				text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), paraStart, paraEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			editText.setSelection(start, end);
			return;
		}
		// Character styles need a real range; a bare cursor falls through and changes nothing.
		if(end>start){
			Spannable text=editText.getText();
			switch(style){
			case 0:{
				// Only spans whose style is exactly BOLD count, and each overlapping one is
				// removed whole, so toggling off also clears bold lying outside the selected part.
				StyleSpan[] spans=text.getSpans(start, end, StyleSpan.class);
				boolean removed=false;
				for(int x=0;x<spans.length;x++){
					if(spans[x].getStyle()==Typeface.BOLD){
						text.removeSpan(spans[x]);
						removed=true;
					}
				}
				if(!removed){
					// EXCLUSIVE_INCLUSIVE makes text typed at the end of the range take the style,
					// but not text typed before its start.
					text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				editText.setSelection(start, end);
				break;
			}
			case 1:{
				// Same toggle as bold, matching only spans whose style is exactly ITALIC.
				StyleSpan[] spans=text.getSpans(start, end, StyleSpan.class);
				boolean removed=false;
				for(int x=0;x<spans.length;x++){
					if(spans[x].getStyle()==Typeface.ITALIC){
						text.removeSpan(spans[x]);
						removed=true;
					}
				}
				if(!removed){
					text.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				editText.setSelection(start, end);
				break;
			}
			case 2:{
				// Every underline span overlapping the selection is removed; one is added only
				// when none existed.
				UnderlineSpan[] spans=text.getSpans(start, end, UnderlineSpan.class);
				boolean removed=false;
				for(int x=0;x<spans.length;x++){
					text.removeSpan(spans[x]);
					removed=true;
				}
				if(!removed){
					text.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				editText.setSelection(start, end);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onSelectionChanged(int selectionStart,int selectionEnd) {
		// Each flag starts false, so any style not found unchecks its button.
		boolean bold=false;
		boolean underlined=false;
		boolean italic=false;
		boolean centred=false;
		if(selectionStart>0 && selectionStart == selectionEnd){//No Range.  See if text before the cursor exists and is bold, italics or underlined.
			CharacterStyle[] spans=getText().getSpans(selectionStart-1, selectionStart, CharacterStyle.class);//spans on the character before the cursor
			for(int x=0;x<spans.length;x++){
				if(spans[x] instanceof StyleSpan){
					if(((StyleSpan)spans[x]).getStyle()==Typeface.BOLD){
						bold=true;
					}else if(((StyleSpan)spans[x]).getStyle()==Typeface.ITALIC){
						italic=true;
					}else if(((StyleSpan)spans[x]).getStyle()==Typeface.BOLD_ITALIC){
						italic=true;
						bold=true;
					}
				}else if(spans[x] instanceof UnderlineSpan){
					underlined=true;
				}
			}
			// Centring is likewise read from the span on the character before the cursor.
			ParagraphStyle[] paras=getText().getSpans(selectionStart-1, selectionStart, ParagraphStyle.class);
			for(int x=0;x<paras.length;x++){
				if(paras[x] instanceof AlignmentSpan){
					switch(((AlignmentSpan)paras[x]).getAlignment()){
					case ALIGN_CENTER:
						centred=true;
						break;
					default:
						break;
					}
				}
			}
		}else{//range selected, or cursor at the start
				//Now get spans over the range
			CharacterStyle[] spans=getText().getSpans(selectionStart, selectionEnd, CharacterStyle.class);
			// A character style counts only if one span covers the whole selection, e.g. bold on
			// 2..10 with selection 4..8 checks Bold, but bold on 6..10 does not.
			for(int x=0;x<spans.length;x++){
				if(spans[x] instanceof StyleSpan){
					if(((StyleSpan)spans[x]).getStyle()==Typeface.BOLD){
						if(getText().getSpanStart(spans[x])<=selectionStart && getText().getSpanEnd(spans[x])>=selectionEnd){bold=true;}
					}else if(((StyleSpan)spans[x]).getStyle()==Typeface.ITALIC){
						if(getText().getSpanStart(spans[x])<=selectionStart && getText().getSpanEnd(spans[x])>=selectionEnd){italic=true;}
					}else if(((StyleSpan)spans[x]).getStyle()==Typeface.BOLD_ITALIC){
						if(getText().getSpanStart(spans[x])<=selectionStart && getText().getSpanEnd(spans[x])>=selectionEnd){
							italic=true;
							bold=true;
						}
					}
				}else if(spans[x] instanceof UnderlineSpan){
					if(getText().getSpanStart(spans[x])<=selectionStart && getText().getSpanEnd(spans[x])>=selectionEnd){underlined=true;}
				}else if(spans[x] instanceof AlignmentSpan){
					if(getText().getSpanStart(spans[x])<=selectionStart && getText().getSpanEnd(spans[x])>=selectionEnd){centred=true;}
				}
			}
			// Unlike character styles, any centre span overlapping the range marks it centred.
			ParagraphStyle[] paras=getText().getSpans(selectionStart, selectionEnd, ParagraphStyle.class);
				for(int x=0;x<paras.length;x++){
					if(paras[x] instanceof AlignmentSpan){
						switch(((AlignmentSpan)paras[x]).getAlignment()){
						case ALIGN_CENTER:
							centred=true;
							break;
						default:
							break;
						}
					}
				}
		}
		//Now check or Uncheck Buttons as appropriate...
		if(boldButton!=null){
			if(bold){
				boldButton.setChecked(true);
			}else{
				boldButton.setChecked(false);
			}
		}
		if(italicsButton!=null){
			if(italic){
				italicsButton.setChecked(true);
			}else{
				italicsButton.setChecked(false);
			}
		}
		if(centreButton!=null){
			if(centred){
				centreButton.setChecked(true);
			}else{
				centreButton.setChecked(false);
			}
		}
		if(underlineButton!=null){
			if(underlined){
				underlineButton.setChecked(true);
			}else{
				underlineButton.setChecked(false);
			}
		}
	}

	
	/**
	 * Each toggle setter keeps the button for onSelectionChanged and gives it a click listener
	 * holding this view.
	 */
	public void setBoldToggleButton(ToggleButton b){
		boldButton=b;
		boldButton.setOnClickListener(new BoldClickListener(this));
	}

	public void setItalicsToggleButton(ToggleButton b){
		italicsButton=b;
		this.italicsButton.setOnClickListener(new ItalicsClickListener(this));
	}
	
	public void setCentreToggleButton(ToggleButton b){
		centreButton=b;
		centreButton.setOnClickListener(new CentreClickListener(this));
	}

	public void setUnderlineToggleButton(ToggleButton b){
		underlineButton=b;
		underlineButton.setOnClickListener(new UnderlineClickListener(this));
	}
	
	/**
	 * The clear view is not stored, so selection changes never touch it.
	 */
	public void setClearButton(View v){
		v.setOnClickListener(new ClearClickListener(this));
	}
	public void setOnChangedListener(OnChangedListener o){
		onChangedListener=o;
	}
	public void setOnScrollChangedListener(OnScrollChangedListener o){
		onScrollChangedListener=o;
	}
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(onScrollChangedListener!=null){onScrollChangedListener.onScrollChanged();}
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A resize is reported through the scroll listener too, so one callback covers both.
		if(onScrollChangedListener!=null){onScrollChangedListener.onScrollChanged();}
	}
	@Override
	public int getLineHeight(){
		return super.getLineHeight();
	}

	// Every edit of the text is reported as a change.
	private class EditTextWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){ }
		@Override
		public void afterTextChanged(Editable s){
			if(onChangedListener!=null){onChangedListener.onChanged();}
		}
	}
}
