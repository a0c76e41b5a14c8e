/*
 * Package-private, so only code in the model package can name these three choices.
 */
package com.torleren.bookwriter.model;

/**
 * Which tag of a markup pair is measured: the opening tag, the closing tag or both.
 */
enum SpanEdge {
	Start, End, Full
}
