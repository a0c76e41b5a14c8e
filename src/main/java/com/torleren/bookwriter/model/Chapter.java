/*
 * Holds one chapter's metadata and its script, a markup string that mixes HTML-style tags (<b>,
 * <i>, <div align=...>) with name tags of the form "[@id|token]". Name tags are resolved against
 * the book's names from BookDatabaseHelper, either to build plain text (getText, getFullText) or
 * to build PageRange style ranges whose offsets point into that plain text (getSpans).
 * setScriptFromEditor produces the script by walking an EditText's spans in appendHtml, and toJson
 * and the JSON constructor carry the chapter to and from JSON. Most methods catch every exception,
 * log it through BookWriterTools.logException and return a partial or fallback result instead of
 * throwing.
 */
package com.torleren.bookwriter.model;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.widget.EditText;

import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.TextSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Serializable, so every field, including the Calendar, is written when a Chapter is serialized.
 */
public final class Chapter implements Serializable{ 
	
	/**
	 * Raised by one in each incrementVersion call and carried in toJson under "Version".
	 */
	public int version; 
	public int chapterId; 
	public int bookId; 
	/**
	 * Chapter position in the book; getTitle falls back to it when name is empty.
	 */
	public int number; 
	/**
	 * May be null or empty, in which case getTitle builds a numbered title instead.
	 */
	public String name; 
	public Calendar lastModified; 
	/**
	 * Raw markup with tags; may be null, which getText, expandNameTags and appendScript handle
	 * explicitly.
	 */
	private String script; 
	
	/**
	 * Stores each argument as given, with no copying or validation.
	 */
	public Chapter(int chapterId, int bookId, 
			String name, int chapterNumber, 
			int version, Calendar lastModified, 
			String script){ 
		this.chapterId = chapterId; 
		this.bookId = bookId; 
		this.name = name; 
		this.number = chapterNumber; 
		this.version = version; 
		this.lastModified = lastModified;
		this.script = script;
	} 

	/**
	 * Reads the same keys that toJson writes; bookId and lastModified are not in the JSON and stay
	 * 0 and null. If a required key is missing, the exception is logged and fields assigned before
	 * the failure keep their values while the rest keep defaults.
	 */
	protected Chapter(Context ctx, JSONObject jo){ 
		try{ 
			chapterId = jo.getInt("ChapterID");
			// ChapterName is optional because toJson's put with a null name leaves the key out.
			if (jo.has("ChapterName"))
				name = jo.getString("ChapterName");
			number = jo.getInt("ChapterNumber");
			version = jo.getInt("Version");
			script = jo.getString("Script"); 
		}catch (Exception ex){ 
			BookWriterTools.logException(ctx, "Chapter.init", ex); 
		} 
	} 

	@Override
	public String toString() { 
		// Shows the number, title and a 100-character preview of the raw script, tags included;
		// the padding call lets substring(0,100) work on shorter scripts.
		return String.valueOf(number) + " - " + getTitle() + "\r\n" + BookWriterTools.padTo100Chars(script).substring(0,100);
	}

	public String getTitle() { 
		// For example, number 3 with a null or empty name gives "Chapter 3".
		return (name != null && !name.equals(""))? name : "Chapter " + String.valueOf(number);
	}

	/**
	 * Called once the chapter is written to the database, which dates the new version now.
	 */
	public void markSaved() {
		// A new GregorianCalendar holds the current time in the default time zone.
		lastModified = new GregorianCalendar();
	}
	
	/**
	 * Static and independent of this chapter's script; a word is a run of letters, so digits and
	 * punctuation act as separators. "Hi there" counts 2: the space closes "Hi", and the final
	 * letter closes "there". "it's" counts 2 because the apostrophe splits it. A null or empty
	 * string returns 0.
	 */
	public static int countWords(Context ctx, String scriptIn) {  
		int count = 0; 
		try { 
			if (scriptIn != null) { 
				boolean word = false; 
				// Index of the last character; for an empty string it is -1 and the loop does not
				// run.
				int endOfLine = scriptIn.length() - 1; 
			    for (int i = 0; i < scriptIn.length(); i++) { 
			        // if the char is a letter, word = true. 
			        if ((Character.isLetter(scriptIn.charAt(i)) && i != endOfLine)) { 
			            word = true; 
			        // if char isn't a letter and there have been letters before, 
			        // counter goes up. 
			        } else if (!Character.isLetter(scriptIn.charAt(i)) && word) { 
			            count++; 
			            word = false; 
			        // last word of String; if it doesn't end with a non letter, it 
			        // wouldn't count without this. 
			        } else if (Character.isLetter(scriptIn.charAt(i)) && i == endOfLine) { 
			            count++; 
			        } 
			    }
			}
		} catch (Exception ex) { 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getWordCount", ex); 
			 
		} 
		return count; 
	}

	/**
	 * Expands name tags first, then strips the markup. A null script returns null, and any failure
	 * returns the raw script unchanged.
	 */
	public String getText(Context ctx) { 
		String stringOut = this.script;
		try { 
			
			if (script != null)
				stringOut = BookWriterTools.stripHtmlTags(expandNameTags(ctx, stringOut));

			return stringOut;
		} catch (Exception ex) { 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getText", ex);
			return this.script;
		} 
	}

	private String expandNameTags(Context ctx, String stringIn){
		String stringOut = stringIn;
		try { 
			
			if (stringOut != null){
				BookDatabaseHelper db = BookDatabaseHelper.getInstance(ctx); 
				ArrayList<Name> names = db.getNames(bookId);
				int index = -1;
				do {
					// A starting index of -1 is treated by indexOf as 0; the tag runs to the first
					// "]" after "[@".
					index = stringOut.indexOf("[@", index);
					if (index != -1){
						int index2 = stringOut.indexOf("]", index);
						if (index2 != -1){
							String tag = stringOut.substring(index + 2, index2);
							String[] tagtoks = tag.split("\\|");
							if (tagtoks.length == 2){
								if (BookWriterTools.isInteger(tagtoks[0])){
									String replacement = BookWriterTools.lookupName(ctx, names, Integer.parseInt(tagtoks[0]), tagtoks[1]); 
									if (replacement != null){
										if (index == 0){
											stringOut = replacement + stringOut.substring(index2 + 1);
										}else{
											stringOut = stringOut.substring(0, index) + replacement + stringOut.substring(index2 + 1);
										}
									}
								}
							}
						}
						// Moves one past the tag start so that the next search finds the following
						// tag rather than this position again.
						index++;
					}
				} while (index != -1);
				
			}
			return stringOut;
		} catch (Exception ex) { 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getTextWithHTMLMarkup", ex);
			return stringOut;
		} 
	}

	/**
	 * Title, a blank line, then the name-expanded plain text.
	 */
	public String getFullText(Context ctx) { 
		String text = getText(ctx);
		return getTitle()+ "\r\n\r\n" + text; 
	}

	/**
	 * Currently returns the same text as getFullText.
	 */
	public String getDisplayText(Context ctx) { 
		
		String text = getFullText(ctx);
		return text;
		
	}

	/**
	 * Builds ranges in three stages. First it expands name tags and records a Name range at each
	 * expansion. Next it pairs <b>, <i> and <div> open and close tags into style ranges whose
	 * start is the opening '<' and whose end is the closing tag's '<'. Finally it subtracts the
	 * tag lengths so every offset indexes the text with markup removed. On an exception, the
	 * ranges gathered so far are returned.
	 */
	public ArrayList<PageRange> getSpans(Context ctx) {
		ArrayList<PageRange> pageRangeList = new ArrayList<PageRange>(); 
		String stringIn = this.script;
		try { 
			BookDatabaseHelper db = BookDatabaseHelper.getInstance(ctx); 
			ArrayList<Name> names = db.getNames(bookId);
			if (stringIn != null){
				int index = -1;
				do {
					index = stringIn.indexOf("[@", index);
					if (index != -1){
						int index2 = stringIn.indexOf("]", index);
						if (index2 != -1){
							String tag = stringIn.substring(index + 2, index2);
							String[] tagtoks = tag.split("\\|");
							if (tagtoks.length == 2){
								if (BookWriterTools.isInteger(tagtoks[0])){
									String replacement = BookWriterTools.lookupName(ctx, names, Integer.parseInt(tagtoks[0]), tagtoks[1]); 
									if (replacement != null){
										if (index == 0){
											stringIn = replacement + stringIn.substring(index2 + 1);
										}else{
											stringIn = stringIn.substring(0, index) + replacement + stringIn.substring(index2 + 1);
										}
										int newindex = index;
										// Sets the end to index plus the replacement length,
										// exclusive. For "[@12|first]" at index 6, index2 is 16,
										// so with "Anna" the end is 16 + (4 - 10) = 10, covering
										// positions 6 to 9.
										int newindex2 = index2 + (replacement.length() - (index2 - index));
										// The original tag text is kept so a caller can tell which
										// tag produced the range.
										pageRangeList.add(new PageRange(SpanStyle.Name, Integer.parseInt(tagtoks[0]), newindex, newindex2, "[@" + tag + "]"));
									}
								}
							}
						}
						index++;
					}
				} while (index != -1);
				// Runs the expansion again on the already-expanded string before the tag positions
				// are collected.
				stringIn = expandNameTags(ctx, stringIn);	
				ArrayList<Integer> indexes = new ArrayList<Integer>(); 
				index = -1;
				// Collects every opening position in ascending order; index++ starts each search
				// one past the previous hit, and -1 ends the loop.
				do {
					index++;
					index = stringIn.indexOf("<b>", index);
					if (index != -1)
						indexes.add(index);
				} while (index != -1);
				ArrayList<Integer> indexes2 = new ArrayList<Integer>(); 
				index = -1;
				do {
					index++;
					index = stringIn.indexOf("</b>", index);
					if (index != -1)
						indexes2.add(index);
				} while (index != -1);
				for (int i = 0; i < indexes.size(); i++){
					// Pairs this open tag with the close tag that balances nesting, so the inner
					// pair of <b>..<b>..</b>..</b> gets the first </b>.
					int j = findMatchingClose(indexes, indexes2, indexes.get(i));
					if (j != -1) {
						pageRangeList.add(new PageRange(SpanStyle.Bold, 0, indexes.get(i), j, ""));
					}
				}
				indexes = new ArrayList<Integer>();
				index = -1;
				do {
					index++;
					index = stringIn.indexOf("<i>", index);
					if (index != -1)
						indexes.add(index);
				} while (index != -1);
				indexes2 = new ArrayList<Integer>();
				index = -1;
				do {
					index++;
					index = stringIn.indexOf("</i>", index);
					if (index != -1)
						indexes2.add(index);
				} while (index != -1);
				for (int i = 0; i < indexes.size(); i++){
					int j = findMatchingClose(indexes, indexes2, indexes.get(i));
					if (j != -1) {
						pageRangeList.add(new PageRange(SpanStyle.Italic, 0, indexes.get(i), j, ""));
					}
				}
				indexes = new ArrayList<Integer>();
				index = -1;
				do {
					index++;
					index = stringIn.indexOf("<div", index);
					if (index != -1)
						indexes.add(index);
				} while (index != -1);
				indexes2 = new ArrayList<Integer>();
				index = -1;
				do {
					index++;
					index = stringIn.indexOf("</div>", index);
					if (index != -1)
						indexes2.add(index);
				} while (index != -1);
				for (int i = 0; i < indexes.size(); i++){
					int j = findMatchingClose(indexes, indexes2, indexes.get(i));
					if (j != -1){
						// The open tag's length decides the alignment, and it matches what
						// appendHtml writes: <div align="left" > is 19 characters, "right" gives
						// 20 and "center" gives 21. Any other div form leaves style null and is
						// skipped.
						int tagLength = stringIn.indexOf(">", indexes.get(i)) - indexes.get(i) + 1; 
						SpanStyle style = null;
						switch (tagLength){
						case 19: style = SpanStyle.AlignLeft; break;
						case 20: style = SpanStyle.AlignRight; break;
						case 21: style = SpanStyle.AlignCentre; break;
						}
						if (style != null){
							pageRangeList.add(new PageRange(style, 0, indexes.get(i), j, ""));
						}
					}
				}
			}
			// Sorted by PageRange's own ordering before the shifts are applied.
			Collections.sort(pageRangeList);
			for (int i = 0; i < pageRangeList.size(); i++){
				PageRange pr = pageRangeList.get(i);
				
				// Only markup ranges shift others. Name ranges were measured in the string after
				// names were replaced, so they have no tag characters of their own to remove.
				if (pr.owner == SpanStyle.Italic || pr.owner == SpanStyle.Bold || pr.owner == SpanStyle.AlignCentre || pr.owner == SpanStyle.AlignLeft || pr.owner == SpanStyle.AlignRight ){
					for (int j = 0; j < pageRangeList.size(); j++){
						if (i != j){
							PageRange pr2 = pageRangeList.get(j);
							// A range starting after this one's closing tag loses both of its
							// tags, for example 7 characters for bold.
							if (pr2.start > pr.end) {
								pr2.start -= spanOffset(pr.owner, SpanEdge.Full);
								pr2.end -= spanOffset(pr.owner, SpanEdge.Full);
							} else if (pr2.start > pr.start) { 
								pr2.start -= spanOffset(pr.owner, SpanEdge.Start);
								pr2.end -= spanOffset(pr.owner, SpanEdge.Start);
							} else if (pr2.start <= pr.start && pr2.end > pr.end) { 
								pr2.end -= spanOffset(pr.owner, SpanEdge.Full);
							}
						}
					}
					// The start already equals the first content character once the opening tag is
					// gone, and the end only needs the opening tag removed. For "a<b>bc</b>d",
					// bold 1..6 becomes 1..3 over "abcd", and a range at 'd' (10) moves by 7 to 3.
					pr.end -= spanOffset(pr.owner, SpanEdge.Start);
				}
			
			}
		} catch (Exception e) { 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getSpans", e); 
			 
		} 
		return pageRangeList;
	}

	/**
	 * Character lengths of the markup that appendHtml writes: Start is the opening tag, End is the
	 * closing tag, and Full is their sum, for example "<b>" 3 + "</b>" 4 = 7 and a centre div 21 +
	 * "</div>" 6 = 27. Name and any other style give 0.
	 */
	private static int spanOffset(SpanStyle owner, SpanEdge edge) {
		switch (owner) {
		case Italic:
		case Bold:
			switch (edge) {
			case Full: return 7;
			case Start: return 3;
			case End: return 4;
			}
		case AlignCentre:
			switch (edge) {
			case Full: return 27;
			case Start: return 21;
			case End: return 6;
			}
		case AlignLeft:
			switch (edge) {
			case Full: return 25;
			case Start: return 19;
			case End: return 6;
			}
		case AlignRight:
			switch (edge) {
			case Full: return 26;
			case Start: return 20;
			case End: return 6;
			}
		}
		return 0;
	}

	/**
	 * Walks the close positions after index in ascending order and returns the first one where the
	 * opens strictly between index and it equal the closes already skipped. For opens [0,5] and
	 * closes [10,20], index 0 skips 10 (one open between, none skipped) and takes 20, while index
	 * 5 takes 10. It returns -1 when no close balances.
	 */
	private static int findMatchingClose(ArrayList<Integer> indexes, ArrayList<Integer> indexes2, int index) {
		int unmatchedTags = 0;
		for (Integer i2 : indexes2)
			if (i2 > index){	
				int unmatchedBetweenThem = 0;
				for (Integer i : indexes)
					if (i > index && i < i2)
						unmatchedBetweenThem++;
				if (unmatchedTags == unmatchedBetweenThem)
					return i2;
				unmatchedTags++;		
			}	
		return -1;
	}

	/**
	 * Builds one NameCount per resolved name label, incrementing the count on repeats. A tag whose
	 * id is not an integer makes parseInt throw, which ends the scan and returns the counts so
	 * far.
	 */
	public ArrayList<NameCount> getMostCommonNames(Context ctx){ 
		ArrayList<NameCount> nameCounts = new ArrayList<NameCount>();
		try { 
			BookDatabaseHelper db = BookDatabaseHelper.getInstance(ctx); 
			ArrayList<Name> names = db.getNames(bookId);
			int index = -1;
			do {
				index = script.indexOf("[@", index);
				if (index != -1){
					int index2 = script.indexOf("]", index);
					if (index2 != -1){
						String tag = script.substring(index + 2, index2);
						String[] tagtoks = tag.split("\\|");
						if (tagtoks.length == 2){
							String replacement = BookWriterTools.lookupName(ctx, names, Integer.parseInt(tagtoks[0]), tagtoks[1]); 
							if (replacement != null){
								boolean found = false;
								for (NameCount c : nameCounts){
									if (c.label == replacement){
										c.count++;
										found = true;
										break;
									}
								}
								if (!found)
									nameCounts.add(new NameCount(replacement, tag));
							}
						}
					}
					index++;
				}
			} while (index != -1);
		} catch (Exception ex) { 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getMostCommonNames", ex); 
			 
		} 
		return nameCounts;
	}

	/**
	 * Keys match the JSON constructor; org.json put with a null value stores no key, so a null
	 * name is simply absent.
	 */
	public JSONObject toJson(Context ctx){ 
		JSONObject jo = new JSONObject(); 
		try{ 
			jo.put("ChapterID", chapterId); 
			jo.put("ChapterName", name); 
			jo.put("ChapterNumber", number); 
			jo.put("Version", version); 
			jo.put("Script", script); 
		}catch (Exception ex){ 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getJSON", ex); 
		} 
		return jo; 
	}

	/**
	 * Publishing output omits the id and version and carries the script with names expanded but
	 * HTML markup kept.
	 */
	public JSONObject toPublishJson(Context ctx){ 
		JSONObject jo = new JSONObject(); 
		try{ 
			jo.put("ChapterName", name); 
			jo.put("ChapterNumber", number); 
			String processedScript = expandNameTags(ctx, script);
			jo.put("Script", processedScript); 
		}catch (Exception ex){ 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getPublishJSON", ex); 
		} 
		return jo; 
	}
	
	public void incrementVersion(){ 
		version += 1; 
	}


	public void setScript(String scriptIn) {
		this.script = scriptIn;
	}


	/**
	 * Converts the editor's spans to markup, then removes artefacts of the span walk: empty pairs,
	 * adjacent close/open pairs and pairs wrapping a single space or newline. The first
	 * replacements are repeated at the end because earlier ones can form new pairs; for example
	 * "<b><i></i></b>" becomes "<b></b>" and is then removed. On failure the script keeps its
	 * previous value.
	 */
	public void setScriptFromEditor(Context ctx, EditText editor) {
		try{	 
			Editable html = editor.getText();
			StringBuilder out = new StringBuilder();
			appendHtml(out, html);
			this.script = out.toString();
			this.script = this.script.replace("<b></b>", "").replace("<i></i>", "").replace("</b><b>", "").replace("</i><i>", "").replace("<b> </b>", " ").replace("<i> </i>", " ").replace("</b> <b>", " ").replace("</i> <i>", " ").replace("<b>\n</b>", "\n").replace("<i>\n</i>", "\n").replace("</b>\n<b>", "\n").replace("</i>\n<i>", "\n").replace("<b></b>", "").replace("<i></i>", "").replace("</b><b>", "").replace("</i><i>", "");
		} catch (Exception ex) { 
			
			BookWriterTools.logException(ctx, "BW.Chapter.setScript", ex);
		}
	}


	public String getScript() { 
		return this.script;
	}


	public void renumberNameTags(Context ctx, ArrayList<Integer[]> idMap) {
		String stringIn = this.script;
		try { 
			int index = -1;
			do {
				index = stringIn.indexOf("[@", index);
				if (index != -1){
					int index2 = stringIn.indexOf("]", index);
					if (index2 != -1){
						String tag = stringIn.substring(index + 2, index2);
						String[] tagtoks = tag.split("\\|");
						if (tagtoks.length == 2){
							int i = Integer.parseInt(tagtoks[0]);
							int replacement = -1;
							for (Integer[] m : idMap){
								if (m[0] == i){
									replacement = m[1];
									break;
								}
							}
							if (replacement != -1)
								stringIn = stringIn.substring(0, index + 2) + String.valueOf(replacement) + "|" + tagtoks[1] + stringIn.substring(index2);
						}
					}
					index++;
				}
			} while (index != -1);
			this.script = stringIn;
		} catch (Exception ex) { 
			 
			BookWriterTools.logException(ctx, "BW.Chapter.getJSON", ex); 
		} 
	}

	/**
	 * Walks the text in three nested levels of span transitions (paragraph, then quote, then
	 * character style). For each run it writes opening tags in span order, the text, and closing
	 * tags in reverse order.
	 */
	private static void appendHtml(StringBuilder out, Spanned text) {
	    int next;
	    for (int i = 0; i < text.length(); i = next) {
	        next = text.nextSpanTransition(i, text.length(),
	                ParagraphStyle.class);
	        ParagraphStyle[] style = text.getSpans(i, next,
	                ParagraphStyle.class);
	        boolean isDiv = false;
	        // With several AlignmentSpans in one run, the last one decides the alignment. The
	        // trailing space in each value is part of the div lengths that getSpans checks.
	        String alignment = " ";
	        for (int j = 0; j < style.length; j++) {
	            if (style[j] instanceof AlignmentSpan) {
	                Layout.Alignment align = ((AlignmentSpan) style[j]).getAlignment();
	                isDiv = true;
	                if (align == Layout.Alignment.ALIGN_CENTER) {
	                	alignment = "align=\"center\" ";
	                }else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
	                	alignment = "align=\"right\" ";
	                }else {
	                	alignment = "align=\"left\" ";
	                }
	            }
	        }
	        if (isDiv) {
	        	out.append("<div ").append(alignment).append(">");
	        }
	        int next2;
	        for (int i2 = i; i2 < next; i2 = next2) {
	            next2 = text.nextSpanTransition(i2, next, QuoteSpan.class);
	            QuoteSpan[] quotes = text.getSpans(i2, next2, QuoteSpan.class);
	            // One blockquote is written per QuoteSpan covering the run.
	            for (QuoteSpan quote : quotes) {
	                out.append("<blockquote>");
	            }
	            int next3;
	            for (int i3 = i2; i3 < next2; i3 = next3) {
	                next3 = text.nextSpanTransition(i3, next2,
	                        CharacterStyle.class);
	                CharacterStyle[] spans = text.getSpans(i3, next3,
	                        CharacterStyle.class);
	                TextSpan textSpan = null;
	                for (int k = 0; k < spans.length; k++) {
	                    if (spans[k] instanceof StyleSpan) {
	                        
	                        int s = ((StyleSpan) spans[k]).getStyle();
	                        
	                        if ((s & Typeface.BOLD) != 0) {
	                            out.append("<b>");
	                        }
	                        
	                        if ((s & Typeface.ITALIC) != 0) {
	                            out.append("<i>");
	                        }
	                    }
	                    if (spans[k] instanceof TypefaceSpan) {
	                        if (((TypefaceSpan) spans[k]).getFamily().equals(
	                                "monospace")) {
	                            out.append("<tt>");
	                        }
	                    }
	                    if (spans[k] instanceof SuperscriptSpan) {
	                        out.append("<sup>");
	                    }
	                    if (spans[k] instanceof SubscriptSpan) {
	                        out.append("<sub>");
	                    }
	                    if (spans[k] instanceof StrikethroughSpan) {
	                        out.append("<strike>");
	                    }
	                    if (spans[k] instanceof URLSpan) {
	                        out.append("<a href=\"");
	                        out.append(((URLSpan) spans[k]).getURL());
	                        out.append("\">");
	                    }
	                    if (spans[k] instanceof ImageSpan) {
	                        out.append("<img src=\"");
	                        out.append(((ImageSpan) spans[k]).getSource());
	                        out.append("\">");
	                        // Don't output the dummy character underlying the image.
	                        i3 = next3;
	                    }
	                    if (spans[k] instanceof AbsoluteSizeSpan) {
	                        out.append("<font size =\"")
	                                .append((((AbsoluteSizeSpan) spans[k]).getSize() / 6))
	                                .append("\">");
	                    }
	                    if (spans[k] instanceof ForegroundColorSpan) {
	                    	out.append("<font color =\"#");
	                        // For an opaque colour, adding 0x1000000 carries the alpha byte to
	                        // zero and leaves the RGB. Red, 0xFFFF0000 (-65536), becomes 0xFF0000,
	                        // written as "ff0000", and blue becomes "ff", padded to "0000ff".
	                        String colorString = Integer.toHexString(((ForegroundColorSpan) spans[k]).getForegroundColor() + 0x1000000);
	                        while (colorString.length() < 6) colorString = "0" + colorString;
	                        out.append(colorString);
	                        out.append("\">");
	                    }
	                    if (spans[k] instanceof TextSpan){
	                    	textSpan = (TextSpan) spans[k];
	                    }
	                }
	                
	                boolean plain = true;
	                // A TextSpan writes its own tag in place of the text, and next3 jumps to the
	                // span's end so that the covered characters are not written and the loop
	                // resumes after them.
	                if (textSpan != null) {
	                	out.append(textSpan.getTag());
	                	plain = false;
	                	next3 = text.getSpanEnd(textSpan);
	                }

	                if (plain)
	                	appendPlainText(out, text, i3, next3);
	                 
	                for (int k = spans.length - 1; k >= 0; k--) {
	                    if (spans[k] instanceof ForegroundColorSpan) {
	                    	out.append("</font>");
	                    }
	                    if (spans[k] instanceof AbsoluteSizeSpan) {
	                    	out.append("</font>");
	                    }
	                    if (spans[k] instanceof URLSpan) {
	                    	out.append("</a>");
	                    }
	                    if (spans[k] instanceof StrikethroughSpan) {
	                    	out.append("</strike>");
	                    }
	                    if (spans[k] instanceof SubscriptSpan) {
	                    	out.append("</sub>");
	                    }
	                    if (spans[k] instanceof SuperscriptSpan) {
	                    	out.append("</sup>");
	                    }
	                    if (spans[k] instanceof TypefaceSpan) {
	                        if (((TypefaceSpan) spans[k]).getFamily().equals(
	                                "monospace")) {
	                        	out.append("</tt>");
	                        }
	                    }
	                    if (spans[k] instanceof StyleSpan) {
	                    	int s = ((StyleSpan) spans[k]).getStyle();
	                    	if ((s & Typeface.BOLD) != 0) {
	                    		out.append("</b>");
	                    	}
	                        if ((s & Typeface.ITALIC) != 0) {
	                    		out.append("</i>");
	                        }
	                        
	                    }
	                }
	            }
	            for (QuoteSpan quote : quotes) {
                	out.append("</blockquote>\n");
                }
	        }

	        if (isDiv) {
                out.append("</div>");
            }
	    }
	}

	/**
	 * Copies the characters from i up to but not including nextTag, one at a time.
	 */
	private static void appendPlainText(StringBuilder out, Spanned text,
	        int i, int nextTag) {
	    for (int j = i; j < nextTag; j++){
	    	out.append(text.charAt(j));
	    }
	}

	/**
	 * A null or blank script is replaced outright; otherwise the new text follows a newline, so
	 * "A" then "B" gives "A\nB".
	 */
	public void appendScript(String scriptIn) {
		if (this.script == null || this.script.trim().equals(""))
			this.script = scriptIn;
		else	
			this.script = this.script + "\n" + scriptIn;
	}

	public int countNameRefs(Context ctx, Name n) {
		int count = 0;
		try { 
			String stringIn = this.script;
			int index = -1;
			do {
				index = stringIn.indexOf("[@", index);
				if (index != -1){
					int index2 = stringIn.indexOf("]", index);
					if (index2 != -1){
						String tag = stringIn.substring(index + 2, index2);
						String[] tagtoks = tag.split("\\|");
						if (tagtoks.length == 2 && tagtoks[0].equals(String.valueOf(n.nameId))){
							count++;
						}
					}
					index++;
				}
			} while (index != -1);
		} catch (Exception ex) { 
			
			BookWriterTools.logException(ctx, "Chapter.init", ex); 
			return -1;
		}
		return count;
	}

}
