/*
 * Six constants: two character styles, a name tag and three alignments.
 */
package com.torleren.bookwriter.model;

/**
 * What a PageRange marks in chapter text: a name tag or a markup tag pair.
 */
public enum SpanStyle {
	Bold, Italic, Name, AlignLeft, AlignCentre, AlignRight
}
