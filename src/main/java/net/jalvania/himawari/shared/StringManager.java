/*
 * Static helpers for parsing lines of text: number parsers that fall back to a default instead of
 * throwing, trimming of spaces and tabs, adding and removing one enclosing pair of double quotes,
 * cutting a trailing comment that lies outside quotes, picking items from blank- or
 * delimiter-separated lines, and parsing (left, top, right, bottom) rectangles. The item readers
 * call trimSpaceTab and removeDoubleQuote on each item. Bad quoting makes the item readers and
 * removeRowComment throw RuntimeException, while the number and rectangle parsers signal failure
 * with their default or null result.
 */
package net.jalvania.himawari.shared;

import android.graphics.Rect;
import android.graphics.RectF;

public class StringManager {
	/**
	 * Returns def_int for null or anything Integer.parseInt rejects, e.g. parseInt("12x", 5) gives
	 * 5; blanks are not trimmed, so " 12" also gives the default.
	 */
	public static final int parseInt(String src, int def_int) {
		int result = def_int;
		
		if (src == null) {
			/*Nop*/
		} else {
			try {
				result = Integer.parseInt(src);
			} catch (NumberFormatException e) {
				/*Nop*/
			}
		}
		
		return result;
	}

	/**
	 * parseInt("ff", 16, 0) gives 255; an out-of-range radix also throws NumberFormatException and
	 * so yields def_int.
	 */
	public static final int parseInt(String src, int radix, int def_int) {
		int result = def_int;
		
		if (src == null) {
			/*Nop*/
		} else {
			try {
				result = Integer.parseInt(src, radix);
			} catch (NumberFormatException e) {
				/*Nop*/
			}
		}
		
		return result;
	}
	
	/**
	 * Same default fallback as parseInt, for the long range.
	 */
	public static final long parseLong(String src, long def_long) {
		long result = def_long;
		
		if (src == null) {
			/*Nop*/
		} else {
			try {
				result = Long.parseLong(src);
			} catch (NumberFormatException e) {
				/*Nop*/
			}
		}
		
		return result;
	}
	
	public static final long parseLong(String src, int radix, long def_long) {
		long result = def_long;
		
		if (src == null) {
			/*Nop*/
		} else {
			try {
				result = Long.parseLong(src, radix);
			} catch (NumberFormatException e) {
				/*Nop*/
			}
		}
		
		return result;
	}
	
	public static final float parseFloat(String src, float def_float) {
		float result = def_float;
		
		// The null check is needed here: Float.parseFloat throws NullPointerException for null,
		// which this catch does not handle.
		if (src == null) {
			/*Nop*/
		} else {
			try {
				result = Float.parseFloat(src);
			} catch (NumberFormatException e) {
				/*Nop*/
			}
		}
		
		return result;
	}
	
	public static final double parseDouble(String src, double def_double) {
		double result = def_double;
		
		// Null is checked first for the same reason as in parseFloat.
		if (src == null) {
			/*Nop*/
		} else {
			try {
				result = Double.parseDouble(src);
			} catch (NumberFormatException e) {
				/*Nop*/
			}
		}
		
		return result;
	}
	
	/**
	 * Strips only spaces and tabs from both ends, unlike String.trim, which also removes control
	 * characters; " \ta b\t " becomes "a b" and an all-blank string becomes empty.
	 */
	public static final String trimSpaceTab(String src) {
		String result;
		
		if (src == null) {
			result = null;
		} else {
			result = src;
			
			int length = result.length();
			if (length == 0) {
				/*Nop*/
			} else {
				int idx_start = 0;
				while (true) {
					if ((result.charAt(idx_start) == ' ') || (result.charAt(idx_start) == '\t')) {
						idx_start += 1;
						if (idx_start == length) {
							break;
						} else {
							continue;
						}
					} else {
						break;
					}
				}
				// When the forward scan used up the string, the backward scan is skipped since it
				// would find no non-blank character.
				if (idx_start == length) {
					result = "";
				} else {
					int idx_end = length;
					while (true) {
						if ((result.charAt(idx_end - 1) == ' ') || (result.charAt(idx_end - 1) == '\t')) {
							idx_end -= 1;
							if (idx_end == 0) {
								break;
							} else {
								continue;
							}
						} else {
							break;
						}
					}
					result = result.substring(idx_start, idx_end);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Wraps unless the text already starts and ends with a quote; length 0 or 1 is always wrapped,
	 * so an empty string gives two quotes and a lone quote gives three.
	 */
	public static final String addDoubleQuote(String src, boolean trimSpaceTab) {
		String result;
		
		if (src == null) {
			result = null;
		} else {
			if (trimSpaceTab) {
				result = StringManager.trimSpaceTab(src);
			} else {
				result = src;
			}
			
			if (result.length() <= 1) {
				result = "\"" + result + "\"";
			} else {
				if ((result.startsWith("\"")) && (result.endsWith("\""))) {
					/*Nop*/
				} else {
					result = "\"" + result + "\"";
				}
			}
		}

		return result;
	}
	
	/**
	 * Removes one pair only when there are at least two characters and both ends are quotes, so a
	 * lone quote comes back unchanged and inner quotes stay.
	 */
	public static final String removeDoubleQuote(String src, boolean trimSpaceTab) {
		String result;
		
		if (src == null) {
			result = null;
		} else {
			if (trimSpaceTab) {
				result = StringManager.trimSpaceTab(src);
			} else {
				result = src;
			}
			
			int length = result.length();
			if (length >= 2) {
				if ((result.startsWith("\"")) && (result.endsWith("\""))) {
					result = result.substring(1, length - 1);
				}
			}
		}

		return result;
	}
	
	/**
	 * Cuts at the first commentStart not inside quotes and keeps trailing blanks. With "#": in a
	 * "x#y" b # c the '#' at 4 follows the quote at 2, so the search resumes after the closing
	 * quote at 6, finds '#' at 10 and returns a "x#y" b with a trailing space.
	 */
	public static final String removeRowComment(String src, String commentStart) throws RuntimeException {
		String result;
		
		if (src == null) {
			result = null;
		} else {
			result = src;
			
			int idx_start = 0;
			int idx_comment = -1;
			while (true) {
				int idx_found = result.indexOf(commentStart, idx_start);
				int idx_dblqt_start = -1;
				if (idx_found == -1) {
					break;
				} else {
					idx_dblqt_start = result.indexOf('\"', idx_start);
					if (idx_dblqt_start == -1) {
						idx_comment = idx_found;
						break;
					}
					// A marker before the next quote cannot be inside quotes.
					if (idx_found < idx_dblqt_start) {
						idx_comment = idx_found;
						break;
					}
				}
				
				// コメント開始がクォート内にあるため、閉じクォートの後から探し直す
				int idx_dblqt_end = result.indexOf('\"', idx_dblqt_start + 1);
				if (idx_dblqt_end == -1) {
					// Without a closing quote, quoted text cannot be told apart from the comment.
					throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
				}
				idx_start = idx_dblqt_end + 1;
			}
			// Runs at most once and cuts only when a marker was found.
			while (true) {
				if (idx_comment == -1) {
					break;
				}

				result = result.substring(0, idx_comment);
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the zero-based idx-th item of a line split on runs of spaces and tabs, without its
	 * enclosing quotes. A quoted item may hold blanks but must be followed by a blank or the end.
	 * Too few items or a negative idx give null, or "" with zeroifnull. Example: a "b c" d at idx
	 * 1 skips a, reads the quoted item up to the space at 5 and returns b c.
	 */
	public static final String getSpaceTabSepValue(String src, int idx, boolean zeroifnull) throws RuntimeException {
		String result;
		
		if (src == null) {
			result = null;
		} else {
			int idx_item = -1;
			int idx_space = -1;
			int idx_tab = -1;
			
			String works = StringManager.trimSpaceTab(src);
			while (true) {
				idx_item = -1;
				idx_space = -1;
				idx_tab = -1;
				if (works.startsWith("\"") ) {
					int idx_dblqt_end = works.indexOf('\"', 1);
					if (idx_dblqt_end == -1) {
						throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
					}
					
					String works2 = works.substring(idx_dblqt_end + 1);
					if ((works2.length() == 0) || (works2.startsWith(" ")) || (works2.startsWith("\t"))) {
						/*Nop*/
					} else {
						throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
					}
					
					// Searching past the closing quote keeps blanks inside quotes from ending the
					// item.
					idx_space = works.indexOf(' ', idx_dblqt_end + 1);
					idx_tab = works.indexOf('\t', idx_dblqt_end + 1);
				} else {
					idx_space = works.indexOf(' ');
					idx_tab = works.indexOf('\t');
				}


				// idx_item becomes the nearer of the first space and first tab, or stays -1 when
				// the item runs to the end.
				if (idx_space == -1) {
					/*Nop*/
				} else {
					if (idx_item == -1) {
						idx_item = idx_space;
					} else {
						if (idx_space < idx_item) {
							idx_item = idx_space;
						}
					}
				}
				
				if (idx_tab == -1) {
					/*Nop*/
				} else {
					if (idx_item == -1) {
						idx_item = idx_tab;
					} else {
						if (idx_tab < idx_item) {
							idx_item = idx_tab;
						}
					}
				}
				
				String itemstr;
				if (idx_item == -1) {
					itemstr = StringManager.removeDoubleQuote(works, true);
				} else {
					itemstr = StringManager.removeDoubleQuote(works.substring(0, idx_item), true);
				}
				// Rejects a quote inside an unquoted item, such as a"b.
				if (itemstr.indexOf('\"') != -1) {
					throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
				}
				
				idx -= 1;
				if (idx == -1) {
					result = itemstr;
					break;
				} else {
					if (idx_item == -1) {
						result = null;
						break;
					} else {
						// Trimming the rest collapses runs of blanks, so no empty items appear.
						works = StringManager.trimSpaceTab(works.substring(idx_item + 1));
					}
				}
			}

			if (zeroifnull) {
				if (result == null) {
					result = "";
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Skips idx + 1 items and returns the rest of the line unparsed, quotes kept. For a "b c" d,
	 * idx 0 gives "b c" d and idx 1 gives d; if nothing follows the item at idx the result is
	 * null, or "" with zeroifnull.
	 */
	public static final String getSpaceTabSepRestValues(String src, int idx, boolean zeroifnull) throws RuntimeException {
		String result;
		
		if (src == null) {
			result = null;
		} else {
			int idx_item = -1;
			int idx_space = -1;
			int idx_tab = -1;
			
			String works = StringManager.trimSpaceTab(src);
			while (true) {
				idx_item = -1;
				idx_space = -1;
				idx_tab = -1;
				if (works.startsWith("\"") ) {
					int idx_dblqt_end = works.indexOf('\"', 1);
					if (idx_dblqt_end == -1) {
						throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
					}
					
					String works2 = works.substring(idx_dblqt_end + 1);
					if ((works2.length() == 0) || (works2.startsWith(" ")) || (works2.startsWith("\t"))) {
						/*Nop*/
					} else {
						throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
					}
					
					idx_space = works.indexOf(' ', idx_dblqt_end + 1);
					idx_tab = works.indexOf('\t', idx_dblqt_end + 1);
				} else {
					idx_space = works.indexOf(' ');
					idx_tab = works.indexOf('\t');
				}


				if (idx_space == -1) {
					/*Nop*/
				} else {
					if (idx_item == -1) {
						idx_item = idx_space;
					} else {
						if (idx_space < idx_item) {
							idx_item = idx_space;
						}
					}
				}
				
				if (idx_tab == -1) {
					/*Nop*/
				} else {
					if (idx_item == -1) {
						idx_item = idx_tab;
					} else {
						if (idx_tab < idx_item) {
							idx_item = idx_tab;
						}
					}
				}
				
				String itemstr;
				if (idx_item == -1) {
					itemstr = StringManager.removeDoubleQuote(works, true);
				} else {
					itemstr = StringManager.removeDoubleQuote(works.substring(0, idx_item), true);
				}
				if (itemstr.indexOf('\"') != -1) {
					throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
				}
				
				// The item just read was the last, so there is no rest.
				if (idx_item == -1) {
					result = null;
					break;
				} else {
					works = StringManager.trimSpaceTab(works.substring(idx_item + 1));
				}
				
				idx -= 1;
				if (idx == -1) {
					result = works;
					break;
				}
			}

			if (zeroifnull) {
				if (result == null) {
					result = "";
				}
			}
		}
		
		return result;
	}
	
	public static final String getCommaSepValue(String src, int idx, boolean zeroifnull) throws RuntimeException {
		return StringManager.getDelimiterSepValue(src, ',', idx, zeroifnull);
	}
	
	/**
	 * Same walk as getSpaceTabSepValue but items end at delimiter and are each trimmed, so blanks
	 * around delimiters vanish and the middle of a,,b reads as "". With ',': a , "b,c" ,d at idx 1
	 * gives b,c because the comma inside quotes is skipped.
	 */
	public static final String getDelimiterSepValue(String src, char delimiter, int idx, boolean zeroifnull) throws RuntimeException {
		String result;
		
		if (src == null) {
			result = null;
		} else {
			char work_delimiter;
			
			// Quotes mark items and blanks are trimmed from each item, so none of these could
			// separate items.
			if (delimiter == '\"' || delimiter == ' ' || delimiter == '\t') {
				throw new RuntimeException("delimiter に ダブルクォート(\")、スペース、タブ は指定できません。");
			} else {
				work_delimiter = delimiter;
			}
			
			int idx_item = -1;
			int idx_delimiter = -1;
			
			String works = StringManager.trimSpaceTab(src);
			while (true) {
				idx_item = -1;
				idx_delimiter = -1;
				if (works.startsWith("\"") ) {
					int idx_dblqt_end = works.indexOf('\"', 1);
					if (idx_dblqt_end == -1) {
						throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
					}
					
					String works2 = StringManager.trimSpaceTab(works.substring(idx_dblqt_end + 1));
					if ((works2.length() == 0) || (works2.startsWith(String.valueOf(work_delimiter)))) {
						/*Nop*/
					} else {
						throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
					}
					
					idx_delimiter = works.indexOf(work_delimiter, idx_dblqt_end + 1);
				} else {
					idx_delimiter = works.indexOf(work_delimiter);
				}


				if (idx_delimiter == -1) {
					/*Nop*/
				} else {
					if (idx_item == -1) {
						idx_item = idx_delimiter;
					} else {
						if (idx_delimiter < idx_item) {
							idx_item = idx_delimiter;
						}
					}
				}
				
				String itemstr;
				if (idx_item == -1) {
					itemstr = StringManager.removeDoubleQuote(works, true);
				} else {
					itemstr = StringManager.removeDoubleQuote(works.substring(0, idx_item), true);
				}
				if (itemstr.indexOf('\"') != -1) {
					throw new RuntimeException("ダブルクォート(\") の配置が不正です。");
				}
				
				idx -= 1;
				if (idx == -1) {
					result = itemstr;
					break;
				} else {
					if (idx_item == -1) {
						result = null;
						break;
					} else {
						works = StringManager.trimSpaceTab(works.substring(idx_item + 1));
					}
				}
			}

			if (zeroifnull) {
				if (result == null) {
					result = "";
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Parses exactly four integers as (left, top, right, bottom) with optional blanks, e.g. ( 1,
	 * 2,3 ,4 ) gives Rect(1, 2, 3, 4). Any error prints the stack trace and returns null, or an
	 * all-zero Rect with zeroifnull.
	 */
	public static final Rect parseRect(String src, boolean zeroifnull) {
		Rect result;
		
		if (src == null) {
			result = null;
		} else {
			Exception exception = null;
			
			try {
				String works = StringManager.trimSpaceTab(src);
				if ((works.startsWith("(")) && (works.endsWith(")"))) {
					/*Nop*/
				} else {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				}
				works = works.substring(1, works.length() - 1);
				
				int idx = 0;
				
				int idx_comma = works.indexOf(',', idx);
				if (idx_comma == -1) {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				} else {
					/*Nop*/
				}
				int left = Integer.parseInt((StringManager.trimSpaceTab(works.substring(idx, idx_comma))));
				idx = idx_comma + 1;
				
				idx_comma = works.indexOf(',', idx);
				if (idx_comma == -1) {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				} else {
					/*Nop*/
				}
				int top = Integer.parseInt((StringManager.trimSpaceTab(works.substring(idx, idx_comma))));
				idx = idx_comma + 1;

				idx_comma = works.indexOf(',', idx);
				if (idx_comma == -1) {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				} else {
					/*Nop*/
				}
				int right = Integer.parseInt((StringManager.trimSpaceTab(works.substring(idx, idx_comma))));
				idx = idx_comma + 1;

				// The last field takes everything after the third comma, so a fifth value like 4,5
				// fails here.
				int bottom = Integer.parseInt((StringManager.trimSpaceTab(works.substring(idx))));
				
				result = new Rect(left, top, right, bottom);
			} catch (Exception e) {
				exception = e;
				result = null;
			}
			if (exception != null) {
				exception.printStackTrace();
			}
			
			if (zeroifnull) {
				if (result == null) {
					result = new Rect(0, 0, 0, 0);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Float counterpart of parseRect with the same format and fallbacks.
	 */
	public static final RectF parseRectF(String src, boolean zeroifnull) {
		RectF result;
		
		if (src == null) {
			result = null;
		} else {
			Exception exception = null;
			
			try {
				String works = StringManager.trimSpaceTab(src);
				if ((works.startsWith("(")) && (works.endsWith(")"))) {
					/*Nop*/
				} else {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				}
				works = works.substring(1, works.length() - 1);
				
				int idx = 0;
				
				int idx_comma = works.indexOf(',', idx);
				if (idx_comma == -1) {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				} else {
					/*Nop*/
				}
				float left = Float.parseFloat((StringManager.trimSpaceTab(works.substring(idx, idx_comma))));
				idx = idx_comma + 1;
				
				idx_comma = works.indexOf(',', idx);
				if (idx_comma == -1) {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				} else {
					/*Nop*/
				}
				float top = Float.parseFloat((StringManager.trimSpaceTab(works.substring(idx, idx_comma))));
				idx = idx_comma + 1;

				idx_comma = works.indexOf(',', idx);
				if (idx_comma == -1) {
					throw new RuntimeException("文字列のフォーマットが不正です。");
				} else {
					/*Nop*/
				}
				float right = Float.parseFloat((StringManager.trimSpaceTab(works.substring(idx, idx_comma))));
				idx = idx_comma + 1;

				float bottom = Float.parseFloat((StringManager.trimSpaceTab(works.substring(idx))));
				
				result = new RectF(left, top, right, bottom);
			} catch (Exception e) {
				exception = e;
				result = null;
			}
			if (exception != null) {
				exception.printStackTrace();
			}
			
			if (zeroifnull) {
				if (result == null) {
					result = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
				}
			}
		}
		
		return result;
	}
}
