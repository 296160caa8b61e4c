/*
 * Turns a scenario text stream into an in-memory event list and then, on request, reports what
 * should be shown or played from a given event index up to the next stopping point.
 * openInputStream attaches a TextStreamReader. decodeScript picks a parser from
 * HgeStatic.gameEngine and fills an EventList with one typed entry per script piece, grouped under
 * a target name where "" is the main flow. setEventIndex then replays the main flow from an index
 * through EventListReader, writing the results into the shared event* fields that the getters
 * expose. Calls must follow the order open, decode, then set index, because each step needs the
 * state that the one before it leaves behind.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import net.jalvania.himawari.shared.StringManager;
import net.jalvania.himawari.shared.TextStreamReader;

final class HgeScenario {

	/* ログ出力用のクラス名 */
	private static final String CLASS_NAME = "HgeScenario";

	/* シナリオ読み取り用のテキストストリーム */
	private TextStreamReader textReader = null;

	/* イベントリスト作成クラス */
	private EventListCreater eventListCreater = null;

	/* イベントリスト読取クラス */
	private EventListReader eventListReader = null;

	/* シナリオイベント情報 */
	private EventList eventList = null;

	/**
	 * Event codes stored with each EventList entry, grouped by kind in hundreds; the reader
	 * switches on them, so they must stay distinct.
	 */
	private static class EventType {
		public static final int THROUGH = 0; /* 無視イベント */
		public static final int COMMENT = 10; /* コメントイベント */
		public static final int PLAYBGM = 100; /* 音楽再生イベント */
		public static final int STOPBGM = 110; /* 音楽停止イベント */
		public static final int IMAGE = 200; /* 画像処理イベント */
		public static final int MESSAGE = 300; /* 文章イベント */
		public static final int MESSAGE_RETURN = 310; /* 文章行末改行イベント */
		public static final int MESSAGE_PAUSE = 320; /* 文章待ちイベント */
		public static final int MESSAGE_CLEAR = 330; /* 文章消去イベント */
		public static final int MESSAGE_VOICE = 340; /* 文章音声イベント */
		public static final int SET_SAVEFLAG = 600; /* セーブフラググループ設定イベント */
		public static final int SET_LBBUTTON = 610; /* LBボタン設定イベント */
		public static final int SET_RBBUTTON = 620; /* RBボタン設定イベント */
		public static final int SCRIPT_TITLE = 700; /* 「システム」-「タイトルへ戻る」 */
		public static final int SCRIPT_SCENARIO = 710; /* 任意ファイルオープンスクリプト */
		public static final int CALL_TARGET = 800; /* 相対ファイル呼び出しイベント */
		public static final int ERROR = 900; /* エラー */
	}

	/**
	 * Script codes reuse the SCRIPT_TITLE and SCRIPT_SCENARIO event values, so a script type read
	 * from a button or from getScriptType compares equal to the matching event code.
	 */
	static class ScriptType {
		public static final int NONE = 0; /* スクリプトなし */
		public static final int OPEN_TITLE = EventType.SCRIPT_TITLE; /* タイトルを開く */
		public static final int OPEN_SCENARIO = EventType.SCRIPT_SCENARIO; /* 任意ファイルを開く */
	}

	/* シナリオの1行スクリプトを保存するクラス */
	private static class EventList {
		/**
		 * Three parallel lists indexed together: entry i is targets[i], types[i] and contents[i],
		 * so every add must push to all three.
		 */
		private ArrayList<String> targets;
		private ArrayList<Integer> types;
		private ArrayList<String> contents;

		public EventList() {
			targets = new ArrayList<String>();
			types = new ArrayList<Integer>();
			contents = new ArrayList<String>();
		}

		/**
		 * Reports whether any entry has been stored under the target; NANOHADX_target uses
		 * exists("") to tell whether the main flow has started.
		 */
		public boolean exists(String target) {
			return (target != null && (targets.indexOf(target) != -1));
		}

		/**
		 * Keeps each target's entries in one contiguous run, which getType and getContent rely on.
		 * With targets ["", "", "a"], add("a", ...) is accepted because "a" is last, but add("",
		 * ...) returns false and stores nothing, since "" already occurs earlier and is not the
		 * last entry.
		 */
		public boolean add(String target, int type, String content) {
			if (target == null) {
				return false;
			}
			int index = targets.lastIndexOf(target);
			if (index != -1 && index != (targets.size() - 1)) {
				return false;
			}
			this.targets.add(target);
			this.types.add(type);
			this.contents.add(content);

			return true;
		}

		/**
		 * Finds the first entry of the target and steps index places forward, returning -1 when
		 * the target is absent, the index is negative, or the step runs off the list or into
		 * another target's run. With targets ["", "", "op", "op"], getType("op", 1) gives
		 * types[3], while getType("op", 2) and getType("", 2) both give -1.
		 */
		public int getType(String target, int index) {
			int top = targets.indexOf(target);
			if (top == -1 || index < 0) {
				return -1;
			}
			int i = top + index;
			if (targets.size() <= i || (!targets.get(i).equals(target))) {
				return -1;
			}
			return types.get(i);
		}

		/**
		 * Same lookup as getType, but it returns the stored content, or null where getType would
		 * return -1.
		 */
		public String getContent(String target, int index) {
			int top = targets.indexOf(target);
			if (top == -1 || index < 0) {
				return null;
			}
			int i = top + index;
			if (targets.size() <= i || (!targets.get(i).equals(target))) {
				return null;
			}
			return contents.get(i);
		}
	}

	/**
	 * Builds an EventList from the parent's open TextStreamReader, with one parser per engine, and
	 * installs the list and a new EventListReader on the parent when it finishes.
	 */
	private static class EventListCreater {
		private HgeScenario parent;

		public EventListCreater(HgeScenario parent) {
			this.parent = parent;
		}

		/**
		 * Parser for the "nanohadx" engine. It sorts each non-empty line by its first character:
		 * ';' is a comment, '@' a command, '*' a target block, and anything else message text.
		 * Every event in this loop is added under the main target "".
		 */
		public boolean NANOHADX() {
			boolean result = true;

			HgeScenario parent = this.parent;
			EventList eventList = new EventList();
			String target = "";

			/* シナリオファイルの走査 */
			if (result) {
				// NANOHADX_target reads from this same reader, so the lines of a target block are
				// consumed there and this loop resumes after the block's @return.
				TextStreamReader reader = parent.textReader;
				while (true) {
					String textLine = reader.readLine();
					if (textLine == null) {
						break;
					}
					if (textLine.length() == 0) {
						continue;
					}
					try {
						if (textLine.startsWith(";")) {
							NANOHADX_comment(eventList, target, textLine);
						}
						else if (textLine.startsWith("@")) {
							NANOHADX_command(eventList, target, textLine);
						}
						else if (textLine.startsWith("*")) {
							NANOHADX_target(eventList, textLine);
						}
						else {
							NANOHADX_message(eventList, target, textLine);
						}
					}
					catch (Exception e) {
						// Any exception from a line handler leaves the events it already added in
						// place and records the whole raw line as one ERROR event.
						e.printStackTrace();
						eventList.add(target, EventType.ERROR, textLine);
					}
				}
			}

			/* TextStreamReader オブジェクトを削除しない事に注意 */
			if (result) {
				// The list is published only after the whole stream has been read; the reader is
				// not closed here, and decodeScript closes it on success.
				parent.eventListReader = new EventListReader(parent);
				parent.eventList = eventList;
			}

			return result;
		}
		/**
		 * Keeps the full line, including the ';', as the comment content.
		 */
		private void NANOHADX_comment(EventList eventList, String target, String textLine) {
			/* コメント行 */
			eventList.add(target, EventType.COMMENT, textLine);
		}

		private void NANOHADX_command(EventList eventList, String target, String textLine) {
			/* 特定の先頭文字 '@' にヒットした場合 */
			String command = textLine.substring("@".length());
			if (command.length() == 0) {
				throw new RuntimeException("command が指定されていません");
			}
			if (command.startsWith("playbgm ")) {
				/* 音楽再生のコマンド */
				String playbgm = command.substring("playbgm ".length());
				if (playbgm.length() == 0) {
					throw new RuntimeException("playbgm が指定されていません");
				}
				eventList.add(target, EventType.PLAYBGM, playbgm);
			}
			else {
				/* その他のスクリプト */
				eventList.add(target, EventType.THROUGH, textLine);
			}
		}

		/**
		 * Splits a line into plain-text and [tag] pieces from left to right. For "Hello[r]World",
		 * the first pass finds '[' at 5 and ']' at 7, adds MESSAGE "Hello" and the tag "[r]", and
		 * resumes at 8; the second pass finds no bracket and adds MESSAGE "World".
		 */
		private void NANOHADX_message(EventList eventList, String target, String textLine) {
			int checkIndex = 0;
			int lineLength = textLine.length();
			while (checkIndex < lineLength) {
				// Both brackets are searched from checkIndex on their own. If a ']' comes before
				// the next '[', the tag substring below throws outside the inner try, and NANOHADX
				// records the line as ERROR after the pieces added so far.
				int tagStartIndex = textLine.indexOf("[", checkIndex);
				int tagFinishIndex = textLine.indexOf("]", checkIndex);
				if (tagStartIndex < 0 || tagFinishIndex < 0) {
					/* タグなし文字列 */
					String message = textLine.substring(checkIndex);
					checkIndex = textLine.length();
					if (message.length() != 0) {
						eventList.add(target, EventType.MESSAGE, message);
					}
				}
				else {
					// Moving past ']' makes the tag substring include the bracket and puts
					// checkIndex on the first character after the tag.
					tagFinishIndex += 1; /* "]"のIndex ⇒ 文字長への変換のため */

					String message = textLine.substring(checkIndex, tagStartIndex);
					String messageTag = textLine.substring(tagStartIndex, tagFinishIndex);
					checkIndex = tagFinishIndex;

					if (message.length() != 0) {
						eventList.add(target, EventType.MESSAGE, message);
					}

					// A bad tag becomes one ERROR entry holding the tag text, and the rest of the
					// line is still parsed.
					try {
						NANOHADX_message_tag(eventList, target, messageTag);
					}
					catch (Exception e) {
						e.printStackTrace();
						eventList.add(target, EventType.ERROR, messageTag);
					}
				}
			}
			return;
		}
		private void NANOHADX_message_tag(EventList eventList, String target, String messageTag) {
			// Drops the surrounding '[' and ']', so "[call target=*op]" is matched as "call
			// target=*op".
			String tagCommand = messageTag.substring(1, messageTag.length() - 1);
			if (tagCommand.length() == 0) {
				throw new RuntimeException("message tag が指定されていません");
			}
			if (tagCommand.equals("r")) {
				/* 改行タグ */
				eventList.add(target, EventType.MESSAGE_RETURN, tagCommand);
			}
			else if (tagCommand.equals("p")) {
				/* 次の文章までの改行タグ */
				eventList.add(target, EventType.MESSAGE_PAUSE, tagCommand);
			}
			else if (tagCommand.equals("cm")) {
				/* 画面上文章を全消去するタグ */
				eventList.add(target, EventType.MESSAGE_CLEAR, tagCommand);
			}
			else if (tagCommand.equals("stopbgm")) {
				/* 音楽を停止するタグ */
				eventList.add(target, EventType.STOPBGM, tagCommand);
			}
			else if (tagCommand.startsWith("call target=*")) {
				/* 外部ファイル呼び出しイベントのタグ */
				String callTarget = tagCommand.substring("call target=*".length());
				if (callTarget.length() == 0) {
					throw new RuntimeException("call target が指定されていません");
				}
				eventList.add(target, EventType.CALL_TARGET, callTarget);
			}
			else if (tagCommand.startsWith("image ")) {
				/* 画像切り替え指定イベントのタグ */
				String image = tagCommand.substring("image ".length());
				if (image.length() == 0) {
					throw new RuntimeException("image が指定されていません");
				}
				eventList.add(target, EventType.IMAGE, image);
			}
			else {
				/* テキストには表示しないタグ、または未実装のタグ */
				eventList.add(target, EventType.THROUGH, tagCommand);
			}
			return;
		}

		private void NANOHADX_target(EventList eventList, String textLine) {
			if (!eventList.exists("")) {
				/* 通常の行がまだ無い場合は通常の行として追加する */
				eventList.add("", EventType.THROUGH, textLine);
				return;
			}
			// An empty label throws before any block line is read, so those lines are then parsed
			// by the outer loop as main-flow lines.
			String target = textLine.substring(1);
			if (target.length() == 0) {
				throw new RuntimeException("target が指定されていません");
			}
			TextStreamReader textReader = parent.textReader;
			/* @return までの行を target のイベントとして読み込む */
			while (true) {
				// Inside a block, a line starting with '*' has no branch of its own and is treated
				// as message text, so blocks do not nest.
				String textLineInner = textReader.readLine();
				if (textLineInner == null) {
					break;
				}
				if (textLineInner.length() == 0) {
					continue;
				}
				try {
					// "@return" ends the block and is not stored; the outer loop goes on with the
					// next line.
					if (textLineInner.equals("@return")) {
						break;
					}
					else if (textLineInner.startsWith(";")) {
						NANOHADX_comment(eventList, target, textLineInner);
					}
					else if (textLineInner.startsWith("@")) {
						NANOHADX_command(eventList, target, textLineInner);
					}
					else {
						NANOHADX_message(eventList, target, textLineInner);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					eventList.add(target, EventType.ERROR, textLineInner);
				}
			}
			return;
		}

		/**
		 * Parser for the "HGE100" engine. It trims each line and dispatches on its leading script
		 * word via HgeStatic.getRowScriptHeader. A "*label" header switches the current target for
		 * the lines that follow without adding an event, so label blocks run until the next label
		 * rather than until a return line.
		 */
		public boolean HGE100() {
			boolean result = true;

			HgeScenario parent = this.parent;
			EventList eventList = new EventList();
			String target = ""; /* 現在処理中の *(target) */

			/* シナリオファイルの走査 */
			if (result) {
				TextStreamReader textReader = parent.textReader;
				while (true) {
					String textLine = textReader.readLine();
					if (textLine == null) {
						break;
					}
					// Trimming before the empty check means lines made only of spaces and tabs are
					// skipped.
					textLine = StringManager.trimSpaceTab(textLine);
					if (textLine.length() == 0) {
						continue;
					}
					try {
						/* 行頭スクリプトを取得 */
						String textHeader = HgeStatic.getRowScriptHeader(textLine);
						// A null header means the line cannot be read; the RuntimeException is
						// logged below and the line becomes an ERROR entry.
						if (textHeader == null) {
							throw new RuntimeException("解読不可: " + textLine);
						}

						/* スクリプトの振り分け */
						if (textHeader.equals("image")) {
							/* 1.画像表示処理 */
							HGE100_image(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("bgm")) {
							/* 2.BGM再生処理 */
							HGE100_bgm(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("msg")) {
							/* 3.文章表示(改行有)処理 */
							HGE100_msg(eventList, target, textLine, true);
							continue;
						}
						if (textHeader.equals("msgn")) {
							/* 4.文章表示(改行無)処理 */
							HGE100_msg(eventList, target, textLine, false);
							continue;
						}
						if (textHeader.equals("voice")) {
							/* 5.文章音声再生処理 */
							HGE100_voice(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("pause")) {
							/* 6.文章消去/待機処理 */
							HGE100_pause(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("flgset")) {
							/* 7.セーブフラグ設定処理 */
							HGE100_flgset(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("lbbtn")) {
							/* 8.LBボタン設定 */
							HGE100_lbbtn(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("rbbtn")) {
							/* 9.RBボタン設定 */
							HGE100_rbbtn(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("title")) {
							/* 10.システム(タイトルへ戻る) */
							HGE100_title(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("scenario")) {
							/* 11.システム(scenarioファイル開く) */
							HGE100_scenario(eventList, target, textLine);
							continue;
						}
						if (textHeader.equals("call")) {
							/* 12.call処理 */
							HGE100_call(eventList, target, textLine);
							continue;
						}
						// From here on, events go under the new label; a block for a label already
						// used earlier breaks EventList's contiguity rule, and its entries are
						// then refused.
						if (textHeader.startsWith("*")) {
							/* 新ターゲット */
							target = textHeader.substring(1);
							continue;
						}
						// This tests the whole line, not the header, and comes after every keyword
						// check, so only lines that matched no keyword are taken as comments.
						if (textLine.startsWith("//")) {
							/* コメント処理 */
							HGE100_comment(eventList, target, textLine);
							continue;
						}

						/* 想定スクリプト以外のスクリプトを通す */
						HGE100_through(eventList, target, textLine);
					}
					catch (RuntimeException e) {
						// Exceptions thrown by the HGE100_* helpers carry readable messages and
						// are logged; anything else prints a stack trace, and either way the line
						// becomes ERROR.
						Log.e(CLASS_NAME, e.getMessage());
						eventList.add(target, EventType.ERROR, textLine);
					}
					catch (Exception e) {
						e.printStackTrace();
						eventList.add(target, EventType.ERROR, textLine);
					}
				}
			}

			/* TextStreamReader オブジェクトを削除しない事に注意 */
			if (result) {
				parent.eventListReader = new EventListReader(parent);
				parent.eventList = eventList;
			}

			return result;

		}
		/**
		 * Stores the full comment line, including the "//".
		 */
		private void HGE100_comment(EventList eventList, String target, String textLine) {
			eventList.add(target, EventType.COMMENT, textLine);
		}
		/**
		 * Unrecognized lines are kept verbatim as THROUGH, so they appear in the debug dump but do
		 * nothing during replay.
		 */
		private void HGE100_through(EventList eventList, String target, String textLine) {
			eventList.add(target, EventType.THROUGH, textLine);
		}
		private void HGE100_image(EventList eventList, String target, String textLine) {
			String text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			String storage = null;
			boolean flash = false;
			StringBuilder image = new StringBuilder();
			while (true) {
				// Each pass reads the header of the current text, then advances text through
				// getRowScriptDataSource below; a null at either step throws.
				String header = HgeStatic.getRowScriptHeader(text);
				if (header == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				else if (header.equals("@blank")) {
					storage = "@blank";
				}
				else if (header.equals("@flash")) {
					flash = true;
				}
				else if (!header.startsWith("@")) {
					/* 最終行 */
					if (text.length() != 0) {
						storage = HgeStatic.getRowScriptSimpleData(text);
						if (storage == null) {
							throw new RuntimeException("解読不可: " + textLine);
						}
					}
					if (storage != null) {
						image.append(" storage=");
						image.append(StringManager.addDoubleQuote(storage, false));
					}
					if (flash) {
						image.append(" flash=\"true\"");
					}
					// trim drops the leading space of the first attribute; with neither storage
					// nor flash, the content is empty and the reader ignores it.
					eventList.add(target, EventType.IMAGE, image.toString().trim());
					break;
				}
				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
			}
		}
		private void HGE100_bgm(EventList eventList, String target, String textLine) {
			String text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			String storage = null;
			String volume = null;
			StringBuilder playbgm = new StringBuilder();
			while (true) {
				String header = HgeStatic.getRowScriptHeader(text);
				if (header == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				else if (header.equals("@stop")) {
					storage = "@stop";
				}
				else if (header.startsWith("@vol:")) {
					// The volume text is kept as written; its 0-100 range check happens only
					// during replay in startIndex_PLAYBGM.
					volume = header.substring("@vol:".length());
					volume = StringManager.trimSpaceTab(volume);
				}
				else if (!header.startsWith("@")) {
					/* 最終行 */
					if (text.length() != 0) {
						storage = HgeStatic.getRowScriptSimpleData(text);
						if (storage == null) {
							throw new RuntimeException("解読不可: " + textLine);
						}
					}
					if (storage != null) {
						playbgm.append(" storage=");
						playbgm.append(StringManager.addDoubleQuote(storage, false));
					}
					if (volume != null) {
						playbgm.append(" volume=");
						playbgm.append(StringManager.addDoubleQuote(volume, false));
					}
					// When no file and no "@stop" were given, storage is still null here, so this
					// call throws and HGE100's general catch records the line as ERROR. A stop
					// event ignores any volume option.
					if (storage.equals("@stop")) {
						eventList.add(target, EventType.STOPBGM, "bgm @stop");
					}
					else {
						eventList.add(target, EventType.PLAYBGM, playbgm.toString().trim());
					}
					break;
				}
				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
			}
		}
		private void HGE100_msg(EventList eventList, String target, String textLine, boolean msgReturn) {
			String text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			boolean clear = false;
			String message = "";
			while (true) {
				// A quoted text with no closing quote gets one appended before the header is read,
				// so an unterminated quote is still parsed.
				if (text.startsWith("\"")) {
					if (text.substring(1).indexOf('"') == -1) {
						text = text + "\"";
					}
				}
				String header = HgeStatic.getRowScriptHeader(text);
				if (header == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				else if (header.equals("@clear")) {
					clear = true;
				}
				else if (!header.startsWith("@")) {
					/* 最終行 */
					if (text.length() != 0) {
						message = HgeStatic.getRowScriptSimpleData(text);
						if (message == null) {
							throw new RuntimeException("解読不可: " + textLine);
						}
					}
					// CLEAR must come before MESSAGE: on replay, startIndex_MESSAGE_CLEAR empties
					// the message buffer, so a clear placed after the text would wipe it.
					if (clear) {
						eventList.add(target, EventType.MESSAGE_CLEAR, "msg @clear");
					}
					if (message.length() != 0) {
						eventList.add(target, EventType.MESSAGE, message);
					}
					// Skipped only for a clear with no text, so a lone "msg @clear" does not leave
					// a blank line in the next page.
					if (msgReturn && !(clear && message.length() == 0)) {
						eventList.add(target, EventType.MESSAGE_RETURN, "msg \\n");
					}
					break;
				}
				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
			}
		}
		private void HGE100_voice(EventList eventList, String target, String textLine) {
			String text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			String storage = null;
			String volume = null;
			StringBuilder voice = new StringBuilder();
			while (true) {
				String header = HgeStatic.getRowScriptHeader(text);
				if (header == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				else if (header.startsWith("@vol:")) {
					volume = header.substring("@vol:".length());
					volume = StringManager.trimSpaceTab(volume);
				}
				else if (!header.startsWith("@")) {
					/* 最終行 */
					if (text.length() != 0) {
						storage = HgeStatic.getRowScriptSimpleData(text);
						if (storage == null) {
							throw new RuntimeException("解読不可: " + textLine);
						}
					}
					if (storage != null) {
						voice.append(" storage=");
						voice.append(StringManager.addDoubleQuote(storage, false));
					}
					if (volume != null) {
						voice.append(" volume=");
						voice.append(StringManager.addDoubleQuote(volume, false));
					}
					eventList.add(target, EventType.MESSAGE_VOICE, voice.toString().trim());
					break;
				}
				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
			}
		}
		/**
		 * A pause is allowed only in the main flow; inside a label it throws, because
		 * startIndex_CALL_TARGET never stops a page.
		 */
		private void HGE100_pause(EventList eventList, String target, String textLine) {
			// target is "" until the first "*label" line, so a non-empty target means the line
			// sits in a label block.
			if (target.length() != 0) {
				throw new RuntimeException("call 内の pause は未サポートです。");
			}
			String text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			// Reads "@msg:return" and "@msg:clear" options; other @msg values are ignored, and any
			// trailing non-option text makes the line unreadable.
			boolean msgReturn = false;
			boolean msgClear = false;
			while (true) {
				String header = HgeStatic.getRowScriptHeader(text);
				if (header == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				else if (header.startsWith("@msg:")) {
					String msg = header.substring("@msg:".length());
					msg = StringManager.trimSpaceTab(msg);
					if (msg.equals("return")) {
						msgReturn = true;
					}
					else if (msg.equals("clear")) {
						msgClear = true;
					}
				}
				else if (!header.startsWith("@")) {
					/* 最終行 */
					if (text.length() != 0) {
						throw new RuntimeException("解読不可: " + textLine);
					}
					// PAUSE comes first, so a replay stops here before the clear or return. Those
					// take effect only when the next page starts just after the pause index.
					eventList.add(target, EventType.MESSAGE_PAUSE, "pause");
					// When both options are given, clear wins and no return is added.
					if (msgClear) {
						eventList.add(target, EventType.MESSAGE_CLEAR, "pause @msg:clear");
					}
					else if (msgReturn) {
						eventList.add(target, EventType.MESSAGE_RETURN, "pause @msg:return");
					}
					break;
				}
				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
			}
		}
		/**
		 * Takes the data after "flgset" as one save-flag value; null or empty data throws and
		 * becomes ERROR.
		 */
		private void HGE100_flgset(EventList eventList, String target, String textLine) {
			String text = HgeStatic.getRowScriptData(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			if (text.length() == 0) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			eventList.add(target, EventType.SET_SAVEFLAG, text);
		}
		private void HGE100_lbbtn(EventList eventList, String target, String textLine) {
			String text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			String image = null;
			String press = null;
			String command = null;
			StringBuilder lbbtn = new StringBuilder();
			while (true) {
				String header = HgeStatic.getRowScriptHeader(text);
				if (header == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				else if (header.startsWith("@img:")) {
					image = header.substring("@img:".length());
					image = StringManager.trimSpaceTab(image);
				}
				else if (header.startsWith("@prs:")) {
					press = header.substring("@prs:".length());
					press = StringManager.trimSpaceTab(press);
				}
				else if (!header.startsWith("@")) {
					/* 最終行 */
					if (text.length() != 0) {
						String data = HgeStatic.getRowScriptData(text);
						if (data == null) {
							throw new RuntimeException("解読不可: " + textLine);
						}
						// The command text is kept whole here; whether it is a title or scenario
						// command is checked only on replay.
						command = header + " " + data;
						command = StringManager.trimSpaceTab(command);
					}
					if (image != null) {
						lbbtn.append(" image=");
						lbbtn.append(StringManager.addDoubleQuote(image, false));
					}
					if (press != null) {
						lbbtn.append(" press=");
						lbbtn.append(StringManager.addDoubleQuote(press, false));
					}
					if (command != null) {
						lbbtn.append(" command=");
						lbbtn.append(StringManager.addDoubleQuote(command, false));
					}
					// With no options and no command, the content is empty, and replay then sets
					// the button to null.
					eventList.add(target, EventType.SET_LBBUTTON, lbbtn.toString().trim());
					break;
				}
				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
			}
		}
		/**
		 * Mirror of HGE100_lbbtn for the right button, building the same attribute string with the
		 * SET_RBBUTTON code.
		 */
		private void HGE100_rbbtn(EventList eventList, String target, String textLine) {
			String text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			String image = null;
			String press = null;
			String command = null;
			StringBuilder rbbtn = new StringBuilder();
			while (true) {
				String header = HgeStatic.getRowScriptHeader(text);
				if (header == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				else if (header.startsWith("@img:")) {
					image = header.substring("@img:".length());
					image = StringManager.trimSpaceTab(image);
				}
				else if (header.startsWith("@prs:")) {
					press = header.substring("@prs:".length());
					press = StringManager.trimSpaceTab(press);
				}
				else if (!header.startsWith("@")) {
					/* 最終行 */
					if (text.length() != 0) {
						String data = HgeStatic.getRowScriptData(text);
						if (data == null) {
							throw new RuntimeException("解読不可: " + textLine);
						}
						command = header + " " + data;
						command = StringManager.trimSpaceTab(command);
					}
					if (image != null) {
						rbbtn.append(" image=");
						rbbtn.append(StringManager.addDoubleQuote(image, false));
					}
					if (press != null) {
						rbbtn.append(" press=");
						rbbtn.append(StringManager.addDoubleQuote(press, false));
					}
					if (command != null) {
						rbbtn.append(" command=");
						rbbtn.append(StringManager.addDoubleQuote(command, false));
					}
					eventList.add(target, EventType.SET_RBBUTTON, rbbtn.toString().trim());
					break;
				}
				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) {
					throw new RuntimeException("解読不可: " + textLine);
				}
			}
		}
		/**
		 * Main flow only. An empty argument is allowed and stored as "", while a non-empty one
		 * must be "*label" and is stored without the '*'.
		 */
		private void HGE100_title(EventList eventList, String target, String textLine) {
			if (target.length() != 0) {
				throw new RuntimeException("call 内の title は未サポートです。");
			}
			String text = HgeStatic.getRowScriptData(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			String targetJump = text;
			if (targetJump.length() != 0) {
				if (!targetJump.startsWith("*")) {
					throw new RuntimeException("解読不可: " + textLine);
				}
				targetJump = targetJump.substring(1);
			}
			eventList.add(target, EventType.SCRIPT_TITLE, targetJump);
		}
		/**
		 * Main flow only; the non-empty data after "scenario" is stored unchanged as the content.
		 */
		private void HGE100_scenario(EventList eventList, String target, String textLine) {
			if (target.length() != 0) {
				throw new RuntimeException("call 内の scenario は未サポートです。");
			}
			String text = HgeStatic.getRowScriptData(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			if (text.length() == 0) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			eventList.add(target, EventType.SCRIPT_SCENARIO, text);
		}
		/**
		 * Only the main flow may call, so called blocks never contain calls; the argument must be
		 * "*label" with a non-empty label.
		 */
		private void HGE100_call(EventList eventList, String target, String textLine) {
			if (target.length() != 0) {
				throw new RuntimeException("call の入れ子は未サポートです。");
			}
			String text = HgeStatic.getRowScriptData(textLine);
			if (text == null) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			if (!text.startsWith("*")) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			// Stores the label without '*', matching the target names set by "*label" lines, so
			// getType(label, ...) can find the block.
			String newTarget = text.substring(1);
			if (newTarget.length() == 0) {
				throw new RuntimeException("解読不可: " + textLine);
			}
			eventList.add(target, EventType.CALL_TARGET, newTarget);
		}
	}

	/**
	 * 指定位置から次の待ちイベントまでの表示イベント状態を読み取るクラス
	 */
	private static class EventListReader {
		private HgeScenario parent;

		public EventListReader(HgeScenario parent) {
			this.parent = parent;
		}

		/**
		 * Replays main-flow events from index and stops at the first MESSAGE_PAUSE, SCRIPT_TITLE
		 * or SCRIPT_SCENARIO, or at the end of the flow. For main events [IMAGE, MESSAGE "a",
		 * RETURN, MESSAGE "b", PAUSE, CLEAR], startIndex(0) sets the image, builds "a\nb", and
		 * leaves the pause index at 4. Each call starts from cleared state, so only events inside
		 * the span are reported.
		 */
		public boolean startIndex(int index) {
			HgeScenario parent = this.parent;
			// Resets every result field to null first, so values from the previous page never leak
			// into this one.
			parent.clearEvents();
			try {
				EventList eventList = parent.eventList;

				// The three flags are set to false rather than left null; their getters map null
				// to false as well.
				parent.eventStopBgm = false;
				parent.eventImageClear = false;
				parent.eventMessageClear = false;
				parent.eventMessage.setLength(0);

				String target = "";
				int eventIndex = index;
				while (true) {
					// Only target "" is walked here; label blocks are reached only through
					// CALL_TARGET.
					int eventType = eventList.getType(target, eventIndex);
					if (eventType == -1) {
						break;
					}
					switch (eventType) {
						/* 音楽再生 */
						case EventType.PLAYBGM:
							startIndex_PLAYBGM(eventList.getContent(target, eventIndex));
							break;
						/* 音楽停止 */
						case EventType.STOPBGM:
							startIndex_STOPBGM();
							break;
						/* 画像処理 */
						case EventType.IMAGE:
							startIndex_IMAGE(eventList.getContent(target, eventIndex));
							break;
						/* 文章処理 */
						case EventType.MESSAGE:
							startIndex_MESSAGE(eventList.getContent(target, eventIndex));
							break;
						/* 文章改行処理 */
						case EventType.MESSAGE_RETURN:
							startIndex_MESSAGE_RETURN();
							break;
						/* 文章待ち処理 */
						case EventType.MESSAGE_PAUSE:
							// Storing the index both reports where the page ended and triggers the
							// loop exit below.
							parent.eventPauseIndex = eventIndex;
							break;
						/* 文章消去処理 */
						case EventType.MESSAGE_CLEAR:
							startIndex_MESSAGE_CLEAR();
							break;
						/* 文章音声処理 */
						case EventType.MESSAGE_VOICE:
							startIndex_MESSAGE_VOICE(eventList.getContent(target, eventIndex));
							break;
						/* セーブフラググループ設定イベント */
						case EventType.SET_SAVEFLAG:
							startIndex_SET_SAVEFLAG(eventList.getContent(target, eventIndex));
							break;
						/* LBボタン設定イベント */
						case EventType.SET_LBBUTTON:
							startIndex_SET_LBBUTTON(eventList.getContent(target, eventIndex));
							break;
						/* RBボタン設定イベント */
						case EventType.SET_RBBUTTON:
							startIndex_SET_RBBUTTON(eventList.getContent(target, eventIndex));
							break;
						/* 「システム」-「タイトルへ戻る」 */
						case EventType.SCRIPT_TITLE:
							startIndex_SCRIPT_TITLE(eventList.getContent(target, eventIndex));
							// Title and scenario scripts also end the page, at their own index.
							parent.eventPauseIndex = eventIndex;
							break;
						/* 任意ファイルオープンスクリプト */
						case EventType.SCRIPT_SCENARIO:
							startIndex_SCRIPT_SCENARIO(eventList.getContent(target, eventIndex));
							parent.eventPauseIndex = eventIndex;
							break;
						/* 相対ファイル呼び出しイベント */
						case EventType.CALL_TARGET:
							startIndex_CALL_TARGET(eventList.getContent(target, eventIndex));
							break;
						/* THROUGH コメント ERROR は無視する */
					}
					// eventPauseIndex is null at the start of every call, so only an event handled
					// in this span can stop the loop; reaching the end of the list leaves it null.
					if (parent.eventPauseIndex != null) {
						break;
					}
					++eventIndex;
				}
			}
			catch (Exception e) {
				// Any failure discards the partial page, so the getters report nothing rather than
				// half-applied results.
				e.printStackTrace();
				parent.clearEvents();
				return false;
			}
			return true;
		}
		/**
		 * Clears any play request seen earlier in the span, but the stop flag stays true even if a
		 * later PLAYBGM in the same span sets a name again.
		 */
		private void startIndex_STOPBGM() {
			HgeScenario parent = this.parent;

			parent.eventStopBgm = true;
			parent.eventPlayBgmName = null;
			parent.eventPlayBgmLoop = null;
			parent.eventPlayBgmVolCtrl = null;
			return;
		}
		/**
		 * Parses the storage, loop and volume attributes out of the content. A leading space is
		 * added so that an attribute at the very start still matches its " name=\"" pattern.
		 * Without a storage attribute, nothing changes.
		 */
		private void startIndex_PLAYBGM(String content) {
			final String engine = HgeStatic.gameEngine;
			String playbgm = " " + content;
			int idx_storage = playbgm.indexOf(" storage=\"");
			int idx_loop = playbgm.indexOf(" loop=\"");
			int idx_volume = playbgm.indexOf(" volume=\"");
			try {
				if (idx_storage != -1) {
					int start = idx_storage + " storage=\"".length();
					// The value runs to the next quote; if there is none, finish is -1 and
					// substring throws, so the outer catch leaves the fields untouched.
					int finish = playbgm.indexOf('"', start);
					String storage = playbgm.substring(start, finish);

					// nanohadx storage names gain a fixed folder and prefix and default to no
					// loop; HGE100 names are used as written and default to looping, and both
					// default to full volume.
					if (engine.equals("nanohadx")) {
						parent.eventPlayBgmName = "nanohadx_bgm/nanohadx_" + storage;
						parent.eventPlayBgmLoop = false;
						parent.eventPlayBgmVolCtrl = 1.0f;
					}
					else if (engine.equals("HGE100")) {
						parent.eventPlayBgmName = storage;
						parent.eventPlayBgmLoop = true;
						parent.eventPlayBgmVolCtrl = 1.0f;
					}
					else {
						throw new RuntimeException("サポート外の GameEngine です。");
					}
					// A loop attribute overrides the engine default; a bad value is logged and the
					// default stays.
					if (idx_loop != -1) {
						try {
							start = idx_loop + " loop=\"".length();
							finish = playbgm.indexOf('"', start);
							String loop = playbgm.substring(start, finish);

							if (loop.equals("true")) {
								parent.eventPlayBgmLoop = true;
							}
							else if (loop.equals("false")) {
								parent.eventPlayBgmLoop = false;
							}
							else {
								throw new RuntimeException("playbgm -> loop が不正: " + playbgm);
							}
						}
						catch (RuntimeException e) {
							Log.e(CLASS_NAME, e.getMessage());
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (idx_volume != -1) {
						try {
							start = idx_volume + " volume=\"".length();
							finish = playbgm.indexOf('"', start);
							String volume = playbgm.substring(start, finish);
							// -1 is passed as StringManager.parseFloat's default value, and -1 is
							// outside the range checked below. The negated comparisons also reject
							// NaN.
							float num_volume = StringManager.parseFloat(volume, -1f);
							if (!(num_volume >= 0f) || !(num_volume <= 100f)) {
								throw new RuntimeException("playbgm -> volume が不正: " + playbgm);
							}
							// Scales a 0-100 volume to 0-1; for example, "80" gives 0.8f.
							parent.eventPlayBgmVolCtrl = (num_volume / 100f);
						}
						catch (RuntimeException e) {
							Log.e(CLASS_NAME, e.getMessage());
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		/**
		 * Same attribute parsing as startIndex_PLAYBGM, for storage and flash. A clear sets
		 * eventImageClear, which later images in the same span do not reset.
		 */
		private void startIndex_IMAGE(String content) {
			final String engine = HgeStatic.gameEngine;
			String image = " " + content;
			int idx_storage = image.indexOf(" storage=\"");
			int idx_flash = image.indexOf(" flash=\"");
			try {
				if (idx_storage != -1) {
					HgeScenario parent = this.parent;

					int start = idx_storage + " storage=\"".length();
					int finish = image.indexOf('"', start);
					String storage = image.substring(start, finish);

					if (engine.equals("nanohadx")) {
						// For nanohadx, "black" means clear; any other name maps to a PNG path
						// under image/.
						if (storage.equals("black")) {
							parent.eventImageClear = true;
							parent.eventImageName = null;
							parent.eventImageFlash = false;
						}
						else {
							parent.eventImageName = "image/" + storage + ".png";
							parent.eventImageFlash = false;
						}
					}
					else if (engine.equals("HGE100")) {
						// HGE100 uses the "@blank" marker written by HGE100_image as its clear
						// signal, and otherwise uses the storage name as given.
						if (storage.equals("@blank")) {
							parent.eventImageClear = true;
							parent.eventImageName = null;
							parent.eventImageFlash = false;
						}
						else {
							parent.eventImageName = storage;
							parent.eventImageFlash = false;
						}
					}
					else {
						throw new RuntimeException("サポート外の GameEngine です。");
					}
					// flash defaults to false above, and only an explicit "true" turns it on.
					if (idx_flash != -1) {
						try {
							start = idx_flash + " flash=\"".length();
							finish = image.indexOf('"', start);
							String flash = image.substring(start, finish);

							if (flash.equals("true")) {
								parent.eventImageFlash = true;
							}
							else if (flash.equals("false")) {
								parent.eventImageFlash = false;
							}
							else {
								throw new RuntimeException("image -> flash が不正: " + image);
							}
						}
						catch (RuntimeException e) {
							Log.e(CLASS_NAME, e.getMessage());
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		/**
		 * Sets the voice file and a default full volume; a valid volume attribute scales 0-100 to
		 * 0-1, as for music. Without storage, the call changes nothing.
		 */
		private void startIndex_MESSAGE_VOICE(String content) {
			String voice = " " + content;
			int idx_storage = voice.indexOf(" storage=\"");
			int idx_volume = voice.indexOf(" volume=\"");
			try {
				if (idx_storage != -1) {
					HgeScenario parent = this.parent;

					int start = idx_storage + " storage=\"".length();
					int finish = voice.indexOf('"', start);
					String storage = voice.substring(start, finish);

					parent.eventVoiceName = storage;
					parent.eventVoiceVolCtrl = 1f;
					if (idx_volume != -1) {
						try {
							start = idx_volume + " volume=\"".length();
							finish = voice.indexOf('"', start);
							String volume = voice.substring(start, finish);
							float num_volume = StringManager.parseFloat(volume, -1f);
							if (!(num_volume >= 0f) || !(num_volume <= 100f)) {
								throw new RuntimeException("voice -> volume が不正: " + voice);
							}
							parent.eventVoiceVolCtrl = (num_volume / 100f);
						}
						catch (RuntimeException e) {
							Log.e(CLASS_NAME, e.getMessage());
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		/**
		 * Drops text collected earlier in the span and flags the clear, so a page with a clear
		 * shows only the text that follows it.
		 */
		private void startIndex_MESSAGE_CLEAR() {
			HgeScenario parent = this.parent;

			parent.eventMessageClear = true;
			parent.eventMessage.setLength(0);
			return;
		}
		/**
		 * A line break is kept as a newline character inside the single message buffer.
		 */
		private void startIndex_MESSAGE_RETURN() {
			HgeScenario parent = this.parent;

			parent.eventMessage.append("\n");
			return;
		}
		/**
		 * Text pieces of one page are joined directly, with no separator.
		 */
		private void startIndex_MESSAGE(String content) {
			HgeScenario parent = this.parent;

			parent.eventMessage.append(content);
			return;
		}
		/**
		 * Flags accumulate in order across the span, including any added by called blocks.
		 */
		private void startIndex_SET_SAVEFLAG(String content) {
			HgeScenario parent = this.parent;

			parent.eventSaveFlags.add(content);
			return;
		}
		/**
		 * Each attribute is parsed on its own, so a malformed image, press or command value is
		 * logged or printed and skipped while the others are still used. Empty values count as
		 * absent.
		 */
		private void startIndex_SET_LBBUTTON(String content) {
			String lbbtn = " " + content;
			int idx_image = lbbtn.indexOf(" image=\"");
			int idx_press = lbbtn.indexOf(" press=\"");
			int idx_command = lbbtn.indexOf(" command=\"");

			String lbbtnImageKey = null;
			String lbbtnPressImgKey = null;
			int lbbtnScriptType = ScriptType.NONE;
			String lbbtnScriptContent = null;

			try {
				try {
					if (idx_image != -1) {
						try {
							int start = idx_image + " image=\"".length();
							int finish = lbbtn.indexOf('"', start);
							String imageKey = lbbtn.substring(start, finish);
							if (imageKey.length() != 0) {
								lbbtnImageKey = imageKey;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						if (idx_press != -1) {
							try {
								int start = idx_press + " press=\"".length();
								int finish = lbbtn.indexOf('"', start);
								String pressImgKey = lbbtn.substring(start, finish);
								if (pressImgKey.length() != 0) {
									lbbtnPressImgKey = pressImgKey;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (idx_command != -1) {
							try {
								int start = idx_command + " command=\"".length();
								int finish = lbbtn.indexOf('"', start);
								String command = lbbtn.substring(start, finish);
								// The command stored by HGE100_lbbtn is split again into its
								// header and data to decide the script type.
								String cmd_header = HgeStatic.getRowScriptHeader(command);
								String cmd_data = HgeStatic.getRowScriptData(command);
								if (cmd_header == null || cmd_data == null) {
									throw new RuntimeException("lbbtn -> command が不正: " + lbbtn);
								}
								// A title command needs "*label" and keeps only the label; a
								// scenario command keeps its data. Any other command is logged,
								// and the script type stays NONE.
								if (cmd_header.equals("title")) {
									if (!cmd_data.startsWith("*")) {
										throw new RuntimeException("lbbtn -> command が不正: " + lbbtn);
									}
									lbbtnScriptType = ScriptType.OPEN_TITLE;
									lbbtnScriptContent = cmd_data.substring(1);
								}
								else if (cmd_header.equals("scenario")) {
									lbbtnScriptType = ScriptType.OPEN_SCENARIO;
									lbbtnScriptContent = cmd_data;
								}
								else {
									throw new RuntimeException("lbbtn -> command が不正: " + lbbtn);
								}
							}
							catch (RuntimeException e) {
								Log.e(CLASS_NAME, e.getMessage());
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}

						// When nothing usable was found, the button is set to null, which
						// getLbButton cannot tell apart from no lbbtn event in the span.
						if (lbbtnImageKey == null && lbbtnPressImgKey == null && lbbtnScriptType == ScriptType.NONE) {
							parent.eventLbButton = null;
						}
						else {
							CustomButton button = new CustomButton();
							button.imageKey = lbbtnImageKey;
							button.pressImgKey = lbbtnPressImgKey;
							button.scriptType = lbbtnScriptType;
							button.scriptContent = lbbtnScriptContent;

							parent.eventLbButton = button;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		/**
		 * Right-button twin of startIndex_SET_LBBUTTON, with the same per-attribute parsing and
		 * rules, writing eventRbButton.
		 */
		private void startIndex_SET_RBBUTTON(String content) {
			String rbbtn = " " + content;
			int idx_image = rbbtn.indexOf(" image=\"");
			int idx_press = rbbtn.indexOf(" press=\"");
			int idx_command = rbbtn.indexOf(" command=\"");

			String rbbtnImageKey = null;
			String rbbtnPressImgKey = null;
			int rbbtnScriptType = ScriptType.NONE;
			String rbbtnScriptContent = null;
			try {
				try {
					if (idx_image != -1) {
						try {
							int start = idx_image + " image=\"".length();
							int finish = rbbtn.indexOf('"', start);
							String imageKey = rbbtn.substring(start, finish);
							if (imageKey.length() != 0) {
								rbbtnImageKey = imageKey;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						if (idx_press != -1) {
							try {
								int start = idx_press + " press=\"".length();
								int finish = rbbtn.indexOf('"', start);
								String pressImgKey = rbbtn.substring(start, finish);
								if (pressImgKey.length() != 0) {
									rbbtnPressImgKey = pressImgKey;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (idx_command != -1) {
							try {
								int start = idx_command + " command=\"".length();
								int finish = rbbtn.indexOf('"', start);
								String command = rbbtn.substring(start, finish);
								String cmd_header = HgeStatic.getRowScriptHeader(command);
								String cmd_data = HgeStatic.getRowScriptData(command);
								if (cmd_header == null || cmd_data == null) {
									throw new RuntimeException("rbbtn -> command が不正: " + rbbtn);
								}
								if (cmd_header.equals("title")) {
									if (!cmd_data.startsWith("*")) {
										throw new RuntimeException("rbbtn -> command が不正: " + rbbtn);
									}
									rbbtnScriptType = ScriptType.OPEN_TITLE;
									rbbtnScriptContent = cmd_data.substring(1);
								}
								else if (cmd_header.equals("scenario")) {
									rbbtnScriptType = ScriptType.OPEN_SCENARIO;
									rbbtnScriptContent = cmd_data;
								}
								else {
									throw new RuntimeException("rbbtn -> command が不正: " + rbbtn);
								}
							}
							catch (RuntimeException e) {
								Log.e(CLASS_NAME, e.getMessage());
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (rbbtnImageKey == null && rbbtnPressImgKey == null && rbbtnScriptType == ScriptType.NONE) {
							parent.eventRbButton = null;
						}
						else {
							CustomButton button = new CustomButton();
							button.imageKey = rbbtnImageKey;
							button.pressImgKey = rbbtnPressImgKey;
							button.scriptType = rbbtnScriptType;
							button.scriptContent = rbbtnScriptContent;

							parent.eventRbButton = button;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		/**
		 * Records a return-to-title request whose content is the jump label, possibly "";
		 * startIndex also ends the page at this event.
		 */
		private void startIndex_SCRIPT_TITLE(String content) {
			HgeScenario parent = this.parent;

			parent.eventScriptType = ScriptType.OPEN_TITLE;
			parent.eventScriptContent = content;
			return;
		}
		/**
		 * Records a request to open another scenario, with the data given to the scenario line.
		 */
		private void startIndex_SCRIPT_SCENARIO(String content) {
			HgeScenario parent = this.parent;

			parent.eventScriptType = ScriptType.OPEN_SCENARIO;
			parent.eventScriptContent = content;
			return;
		}
		/**
		 * Runs every event of the called label from its first entry to its end without stopping,
		 * then returns so the main loop goes on. An unknown label makes getType return -1 at once
		 * and does nothing.
		 */
		private void startIndex_CALL_TARGET(String content) {
			EventList eventList = parent.eventList;

			String target = content;
			int eventIndex = 0;
			while (true) {
				int eventType = eventList.getType(target, eventIndex);
				if (eventType == -1) {
					break;
				}
				// Pause, title, scenario and call events are not handled here, matching HGE100's
				// refusal of those lines inside a label block.
				switch (eventType) {
					/* 音楽再生 */
					case EventType.PLAYBGM:
						startIndex_PLAYBGM(eventList.getContent(target, eventIndex));
						break;
					/* 音楽停止 */
					case EventType.STOPBGM:
						startIndex_STOPBGM();
						break;
					/* 画像処理 */
					case EventType.IMAGE:
						startIndex_IMAGE(eventList.getContent(target, eventIndex));
						break;
					/* 文章処理 */
					case EventType.MESSAGE:
						startIndex_MESSAGE(eventList.getContent(target, eventIndex));
						break;
					/* 文章改行処理 */
					case EventType.MESSAGE_RETURN:
						startIndex_MESSAGE_RETURN();
						break;
					/* 文章消去処理 */
					case EventType.MESSAGE_CLEAR:
						startIndex_MESSAGE_CLEAR();
						break;
					/* 文章音声処理 */
					case EventType.MESSAGE_VOICE:
						startIndex_MESSAGE_VOICE(eventList.getContent(target, eventIndex));
						break;
					/* セーブフラググループ設定イベント */
					case EventType.SET_SAVEFLAG:
						startIndex_SET_SAVEFLAG(eventList.getContent(target, eventIndex));
						break;
					/* LBボタン設定イベント */
					case EventType.SET_LBBUTTON:
						startIndex_SET_LBBUTTON(eventList.getContent(target, eventIndex));
						break;
					/* RBボタン設定イベント */
					case EventType.SET_RBBUTTON:
						startIndex_SET_RBBUTTON(eventList.getContent(target, eventIndex));
						break;
					/* その他のイベントは無視する */
				}
				++eventIndex;
			}
			return;
		}
	}

	/**
	 * Resets every result to its "nothing happened" value. The message buffer and flag list are
	 * emptied in place rather than replaced, so references already handed out by getters see the
	 * change.
	 */
	private void clearEvents() {
		/* START_INDEX_PARAM */
		eventPauseIndex = null;
		eventStopBgm = null;
		eventPlayBgmName = null;
		eventPlayBgmLoop = null;
		eventPlayBgmVolCtrl = null;
		eventImageClear = null;
		eventImageName = null;
		eventImageFlash = null;
		eventMessageClear = null;
		eventMessage.setLength(0);

		eventVoiceName = null;
		eventVoiceVolCtrl = null;

		/* SAVEFLAG_PARAM */
		eventSaveFlags.clear();

		/* EXTRA_BUTTON_PARAM */
		eventLbButton = null;
		eventRbButton = null;

		/* SCRIPT_CHANGE_PARAM */
		eventScriptType = null;
		eventScriptContent = null;
		return;
	}

	/* EXTRA_BUTTON_PARAM */
	static class CustomButton {
		/**
		 * Image key for the button's normal state, or null when the attribute was absent or empty.
		 */
		public String imageKey;
		/**
		 * Image key for the pressed state, or null.
		 */
		public String pressImgKey;
		/**
		 * One of ScriptType's values; NONE means the button runs no script.
		 */
		public int scriptType;
		/**
		 * For OPEN_TITLE, the label without '*'; for OPEN_SCENARIO, the scenario data; null with
		 * NONE.
		 */
		public String scriptContent;
	}

	/* START_INDEX_PARAM */
	private Integer eventPauseIndex;
	/**
	 * Null after clearEvents, and non-null only after a replay; the boolean getters turn null into
	 * false.
	 */
	private Boolean eventStopBgm;
	private String eventPlayBgmName;
	private Boolean eventPlayBgmLoop;
	private Float eventPlayBgmVolCtrl;
	private Boolean eventImageClear;
	private String eventImageName;
	private Boolean eventImageFlash;
	private Boolean eventMessageClear;
	/**
	 * Created once in initialize and reused, so clearEvents can empty it without a null check.
	 */
	private StringBuilder eventMessage;
	private String eventVoiceName;
	private Float eventVoiceVolCtrl;

	/* SAVEFLAG_PARAM */
	private ArrayList<String> eventSaveFlags;

	/* EXTRA_BUTTON_PARAM */
	private CustomButton eventLbButton;
	private CustomButton eventRbButton;

	/* SCRIPT_CHANGE_PARAM */
	private Integer eventScriptType;
	private String eventScriptContent;

	/**
	 * Creates the objects that clearEvents and the parsers use without null checks; clearEvents
	 * must not run before this.
	 */
	private void initialize() {
		/* 例外発生しにくい処理 */
		eventListCreater = new EventListCreater(this);
		eventMessage = new StringBuilder();
		eventSaveFlags = new ArrayList<String>();
		return;
	}

	/**
	 * Drops the decoded list and the page results but leaves textReader alone, which decodeScript
	 * relies on when it calls this before parsing.
	 */
	private void clear() {
		/* EventListReader オブジェクトデータの削除 */
		eventListReader = null;

		/* EventList オブジェクトデータの削除 */
		eventList = null;
		clearEvents();
		return;
	}

	/**
	 * textReader is released only when its close succeeds; on failure the reader is kept and false
	 * is returned, so a later close can try again.
	 */
	private boolean closeTextReader() {
		boolean result = true;

		/* 前端処理のTextStreamReaderのクローズ */
		if (textReader != null) {
			if (textReader.close()) {
				textReader = null;
			}
			else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * initialize must run here, before any other method touches the message buffer or flag list.
	 */
	public HgeScenario() {
		initialize();
		return;
	}

	/**
	 * Closes any previous stream and decoded data first; if that close fails, returns false
	 * without opening anything. On an open failure the new reader is closed and detached, so
	 * isScriptAssigned stays false.
	 */
	public boolean openInputStream(InputStream is) {
		boolean result = false;
		if (close()) {
			TextStreamReader textReader = new TextStreamReader();
			this.textReader = textReader;
			// Encoding and buffer size come from HgeStatic, so one setting applies to every
			// scenario read.
			if (textReader.openInputStream(is, HgeStatic.textStreamEncoding, HgeStatic.fileStreamBufferSize)) {
				result = true;
			}
			else {
				textReader.close();
				this.textReader = null;
			}
		}
		return result;
	}

	/**
	 * Returns false and keeps the decoded data when the text reader cannot be closed.
	 */
	public boolean close() {
		boolean result;

		if (closeTextReader()) {
			/* 各々のデータの削除 */
			clear();
			result = true;
		}
		else {
			result = false;
		}

		return result;

	}

	/* EventList リストの作成 */
	public boolean decodeScript() {
		// Parses the attached stream once. On success the reader is closed, so a second call
		// returns false unless a new stream is opened; the decoded list stays usable either way.
		boolean result = true;

		// Without an attached stream there is nothing to parse, and the existing decoded data is
		// kept.
		if (textReader == null) {
			result = false;
		}
		else {

			/* EventList リストデータの削除 */
			clear();

			/* EventList の作成 */
			try {
				// An engine name other than the two supported throws, which the catch below turns
				// into a false result with nothing decoded.
				String engine = HgeStatic.gameEngine;
				if (engine.equals("nanohadx")) {
					result = eventListCreater.NANOHADX();
				}
				else if (engine.equals("HGE100")) {
					result = eventListCreater.HGE100();
				}
				else {
					throw new RuntimeException("サポート外の GameEngine です。");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// A parser that throws may have left partial state, so it is cleared, and the
				// reader stays open.
				clear();
				result = false;
			}

			/* 前端処理の TextStreamReader の削除 */
			if (result) {
				// The reader is closed only on success; on failure it stays attached and
				// isScriptAssigned still returns true.
				closeTextReader();
			}
		}

		return result;
	}

	/* 表示イベントを変更
	 * decodeScript() をしないと機能しないことに注意。 */
	public boolean setEventIndex(int index) {
		// Before decodeScript succeeds, eventListReader is null and this returns false without
		// changing any result.
		boolean result;

		EventListReader eventListReader = this.eventListReader;
		if (eventListReader == null) {
			result = false;
		}
		else {
			result = eventListReader.startIndex(index);
		}

		return result;
	}

	/* テキストストリームが割り当て済みか、またはEventListが作られているかを取得する */
	public boolean isScriptAssigned() {
		// True from a successful open until close, including after decodeScript has closed the
		// reader.
		return (isScriptDecoded() || textReader != null);
	}

	/* EventListが作られているかを取得する */
	public boolean isScriptDecoded() {
		// eventListReader and eventList are set together by the parsers and cleared together by
		// clear, so either one shows whether decoding succeeded.
		return (eventListReader != null);
	}

	/* 各情報の取得
	 * START_INDEX_PARAM */
	public Integer getPauseIndex() {
		// Index of the main-flow event that ended the page, or null when the flow ran out first; a
		// null result means there is no further page to request.
		return eventPauseIndex;
	}
	/**
	 * A page with no stop event reports false, not null.
	 */
	public boolean getStopBgm() {
		return (eventStopBgm == null) ? false : eventStopBgm;
	}
	public String getPlayBgmName() {
		return eventPlayBgmName;
	}
	public Boolean getPlayBgmLoop() {
		return eventPlayBgmLoop;
	}
	public Float getPlayBgmVolCtrl() {
		return eventPlayBgmVolCtrl;
	}
	public boolean getImageClear() {
		return (eventImageClear == null) ? false : eventImageClear;
	}
	public String getImageName() {
		return eventImageName;
	}
	public Boolean getImageFlash() {
		return eventImageFlash;
	}
	public boolean getMessageClear() {
		return (eventMessageClear == null) ? false : eventMessageClear;
	}
	public String getMessage() {
		// Null rather than "" when the page collected no text or a clear emptied it.
		return (eventMessage.length() == 0) ? null : eventMessage.toString();
	}
	public String getVoiceName() {
		return eventVoiceName;
	}
	public Float getVoiceVolCtrl() {
		return eventVoiceVolCtrl;
	}

	/* SAVEFLAG_PARAM */
	public ArrayList<String> getSaveFlags() {
		// Returns the live internal list; the next setEventIndex, decodeScript or close empties
		// it, so a caller that needs to keep the flags must copy them.
		return eventSaveFlags;
	}

	/* EXTRA_BUTTON_PARAM */
	public CustomButton getLbButton() {
		// Null both when the span set no left button and when an lbbtn line had no usable parts.
		return eventLbButton;
	}
	public CustomButton getRbButton() {
		return eventRbButton;
	}

	/* SCRIPT_CHANGE_PARAM */
	public Integer getScriptType() {
		return eventScriptType;
	}
	public String getScriptContent() {
		return eventScriptContent;
	}

	/* デバッグ用 */
	public StringBuilder getDebugEventList() {
		return (new DebugEventList(this)).start();
	}
	/**
	 * Builds a text dump of the decoded list, showing the main flow in order with each called
	 * label's events inlined, indented, under its CALL line.
	 */
	private static class DebugEventList {
		private HgeScenario parent;

		public DebugEventList(HgeScenario parent) {
			this.parent = parent;
		}

		/**
		 * Returns null before decoding; otherwise walks target "" from its first entry to the end.
		 */
		public StringBuilder start() {
			EventList eventList = parent.eventList;
			if (eventList == null) {
				return null;
			}
			StringBuilder result = new StringBuilder();

			// A null target is passed for main entries so that resultAppend adds no indent.
			String target = "";
			int eventIndex = 0;
			while (true) {
				int eventType = eventList.getType(target, eventIndex);
				if (eventType == -1) {
					break;
				}
				resultAppend(result, null, eventType, eventList.getContent(target, eventIndex));
				++eventIndex;
			}

			return result;
		}
		/**
		 * Walks one label's run from its first entry, passing the label so each line is indented
		 * by two spaces.
		 */
		private void changeTarget(StringBuilder result, String target) {
			EventList eventList = parent.eventList;
			int eventIndex = 0;
			while (true) {
				int eventType = eventList.getType(target, eventIndex);
				if (eventType == -1) {
					break;
				}
				resultAppend(result, target, eventType, eventList.getContent(target, eventIndex));
				++eventIndex;
			}
		}

		/**
		 * Writes one line per event, tagged by type; codes not listed are written as "[???]" so
		 * they still appear.
		 */
		private void resultAppend(StringBuilder result, String target, int eventType, String content) {
			if (target != null) {
				result.append("  ");
			}
			switch (eventType) {
				case EventType.THROUGH:
					result.append("[THROUGH]  " + content + "\n");
					break;
				case EventType.COMMENT:
					result.append("[COMMENT]  " + content + "\n");
					break;
				case EventType.PLAYBGM:
					result.append("[PLAYBGM]  " + content + "\n");
					break;
				case EventType.STOPBGM:
					result.append("[STOPBGM]  " + content + "\n");
					break;
				case EventType.IMAGE:
					result.append("[IMAGE]  " + content + "\n");
					break;
				case EventType.MESSAGE:
					// A quote character is written before message text so that leading spaces in
					// the text remain visible.
					result.append("[MSG]  \"" + content + "\n");
					break;
				case EventType.MESSAGE_RETURN:
					result.append("[MSG_RETURN]  " + content + "\n");
					break;
				// A rule line after each pause marks where one replayed page ends and the next
				// begins.
				case EventType.MESSAGE_PAUSE:
					result.append("[MSG_PAUSE]  " + content + "\n");
					result.append("---------------------------------------------------------------\n");
					break;
				case EventType.MESSAGE_CLEAR:
					result.append("[MSG_CLEAR]  " + content + "\n");
					break;
				case EventType.MESSAGE_VOICE:
					result.append("[MSG_VOICE]  " + content + "\n");
					break;
				case EventType.SET_SAVEFLAG:
					result.append("[SETFLG]  " + content + "\n");
					break;
				case EventType.SET_LBBUTTON:
					result.append("[LBBTN]  " + content + "\n");
					break;
				case EventType.SET_RBBUTTON:
					result.append("[RBBTN]  " + content + "\n");
					break;
				case EventType.SCRIPT_TITLE:
					result.append("[TITLE]  " + content + "\n");
					break;
				case EventType.SCRIPT_SCENARIO:
					result.append("[SCENARIO]  " + content + "\n");
					break;
				case EventType.CALL_TARGET:
					result.append("[CALL]  " + content + "\n");
					// The called label's entries are printed right after its CALL line, in the
					// same position where startIndex_CALL_TARGET applies them on replay.
					changeTarget(result, content);
					break;
				case EventType.ERROR:
					result.append("[ERROR]  " + content + "\n");
					break;
				default:
					result.append("[???]  " + content + "\n");
					break;
			}
		}
	}

}
