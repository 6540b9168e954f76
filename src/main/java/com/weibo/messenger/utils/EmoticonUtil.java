/*
 * Holds lookup tables that turn chat text into drawables and positions: emoji code points map to
 * R.drawable ids, and bracketed or digit tokens map to zero-based indexes. getInstance builds the
 * one EmoticonUtil on first use, and its constructor fills all five HashMaps, which the shown
 * methods afterwards only read. translateEmoji walks a message one code point at a time and looks
 * each one up in the emoji table. When a code point has no entry, it tries a combined key made
 * from that code point and the next one. It then appends either the raw characters or an ImageSpan
 * holding a scaled bitmap to the caller's Editable. The four get...ArrayIndex methods answer
 * position lookups for the token tables and return -1 for anything unknown.
 */
package com.weibo.messenger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.weibo.messenger.R;

import java.util.HashMap;

/**
 * Instances can only be made through the private constructor, so code outside this class reaches
 * the tables through getInstance. All instance state is the five maps, filled during construction
 * and never written by any shown method afterwards.
 */
public class EmoticonUtil {
	
	/**
	 * Maps each string of StringUtil.EMOTION_TEXT to its position in that array. It is filled by
	 * initializeWeiyouEmoticonMap and read only by getEmoticonArrayIndex.
	 */
	private HashMap<String, Integer> mWeiyouEmoticonMap;
	/**
	 * Maps forty bracketed tokens to 0..39 in the order they are put. getLxhArrayIndex returns
	 * these numbers as positions, so they must stay contiguous and unique.
	 */
	private HashMap<String, Integer> mWeiyouLxhMap;
	/**
	 * Maps fifteen bracketed tokens, each sharing one hyphenated prefix, to 0..14. Keys are
	 * matched by exact string equality, so brackets, prefix and hyphen must all be present.
	 */
	private HashMap<String, Integer> mWeiyouGifMap;
	/**
	 * Maps the digit strings "1" to "6" to 0..5, so each stored value is one less than its digit;
	 * for example "4" gives 3.
	 */
	private HashMap<String, Integer> mWeiyouDiceMap;
	/**
	 * Keys are Long rather than Integer because the two-code-point keys built in translateEmoji go
	 * far past Integer.MAX_VALUE (2,147,483,647); the flag keys, for example, are around 1.3e11.
	 * Each value is a drawable resource id passed straight to BitmapFactory.decodeResource.
	 */
	private HashMap<Long, Integer> mEmojiMap;
	/**
	 * Stays null until the first getInstance call creates the instance.
	 */
	private static EmoticonUtil instance = null;
	/**
	 * Runs all five table builders before the object is returned. getters and translateEmoji
	 * dereference the maps without null checks, so an instance with a map left unbuilt would throw
	 * NullPointerException on lookup. The call order among the builders does not matter because
	 * each one only touches its own map.
	 */
	private EmoticonUtil() {
		initializeWeiyouEmoticonMap();
		initializeWeiyouLxhMap();
		initializeEmojiMap();
		initializeWeiyouGifMap();
		initializeWeiyouDiceMap();
	}
	
	private static String TAG = "StringUtil";
	
	/**
	 * Stores each array index i under the string at that index. If the array holds the same string
	 * twice, the later put overwrites the earlier one, so lookup returns the last position. An
	 * empty array leaves the map empty, and every getEmoticonArrayIndex call then answers -1.
	 */
	private void initializeWeiyouEmoticonMap() {
		mWeiyouEmoticonMap = new HashMap<String, Integer>();
		for (int i = 0; i < StringUtil.EMOTION_TEXT.length; i++) {
			mWeiyouEmoticonMap.put(StringUtil.EMOTION_TEXT[i], i);
		}
	}
	
	/**
	 * The number put with each token is its position, so adding a token in the middle means
	 * renumbering every later entry to keep the values contiguous. Reusing a key would silently
	 * replace the earlier index.
	 */
	private void initializeWeiyouLxhMap() {
		mWeiyouLxhMap = new HashMap<String, Integer>();
		mWeiyouLxhMap.put("[笑哈哈]", 0);
		mWeiyouLxhMap.put("[好爱哦]", 1);
		mWeiyouLxhMap.put("[噢耶]", 2);
		mWeiyouLxhMap.put("[偷乐]", 3);
		mWeiyouLxhMap.put("[泪流满面]", 4);
		mWeiyouLxhMap.put("[巨汗]", 5);
		mWeiyouLxhMap.put("[抠鼻屎]", 6);
		mWeiyouLxhMap.put("[求关注]", 7);
		mWeiyouLxhMap.put("[好喜欢]", 8);
		mWeiyouLxhMap.put("[崩溃]", 9);
		mWeiyouLxhMap.put("[好囧]", 10);
		mWeiyouLxhMap.put("[震惊]", 11);
		mWeiyouLxhMap.put("[别烦我]", 12);
		mWeiyouLxhMap.put("[不好意思]", 13);
		mWeiyouLxhMap.put("[羞嗒嗒]", 14);
		mWeiyouLxhMap.put("[得意地笑]", 15);
		mWeiyouLxhMap.put("[纠结]", 16);
		mWeiyouLxhMap.put("[给劲]", 17);
		mWeiyouLxhMap.put("[悲催]", 18);
		mWeiyouLxhMap.put("[甩甩手]", 19);
		mWeiyouLxhMap.put("[好棒]", 20);
		mWeiyouLxhMap.put("[瞧瞧]", 21);
		mWeiyouLxhMap.put("[不想上班]", 22);
		mWeiyouLxhMap.put("[困死了]", 23);
		mWeiyouLxhMap.put("[许愿]", 24);
		mWeiyouLxhMap.put("[丘比特]", 25);
		mWeiyouLxhMap.put("[有鸭梨]", 26);
		mWeiyouLxhMap.put("[想一想]", 27);
		mWeiyouLxhMap.put("[躁狂症]", 28);
		mWeiyouLxhMap.put("[转发]", 29);
		mWeiyouLxhMap.put("[互相膜拜]", 30);
		mWeiyouLxhMap.put("[雷锋]", 31);
		mWeiyouLxhMap.put("[杰克逊]", 32);
		mWeiyouLxhMap.put("[玫瑰]", 33);
		mWeiyouLxhMap.put("[hold住]", 34);
		mWeiyouLxhMap.put("[群体围观]", 35);
		mWeiyouLxhMap.put("[推荐]", 36);
		mWeiyouLxhMap.put("[赞啊]", 37);
		mWeiyouLxhMap.put("[被电]", 38);
		mWeiyouLxhMap.put("[霹雳]", 39);
	}
	
	/**
	 * Same scheme as the other token tables: the value is the zero-based position. Keys include
	 * the square brackets, so bare text without them finds nothing.
	 */
	private void initializeWeiyouGifMap() {
		mWeiyouGifMap = new HashMap<String, Integer>();
		mWeiyouGifMap.put("[浪小花-衰]", 0);
		mWeiyouGifMap.put("[浪小花-委屈]", 1);
		mWeiyouGifMap.put("[浪小花-害羞]", 2);
		mWeiyouGifMap.put("[浪小花-仰慕]", 3);
		mWeiyouGifMap.put("[浪小花-不要啊]", 4);
		mWeiyouGifMap.put("[浪小花-掀桌]", 5);
		mWeiyouGifMap.put("[浪小花-挖鼻屎]", 6);
		mWeiyouGifMap.put("[浪小花-偷笑]", 7);
		mWeiyouGifMap.put("[浪小花-抓狂]", 8);
		mWeiyouGifMap.put("[浪小花-江南style]", 9);
		mWeiyouGifMap.put("[浪小花-贱]", 10);
		mWeiyouGifMap.put("[浪小花-汗]", 11);
		mWeiyouGifMap.put("[浪小花-雷到了]", 12);
		mWeiyouGifMap.put("[浪小花-走你]", 13);
		mWeiyouGifMap.put("[浪小花-没人疼]", 14);
	}
	
	/**
	 * Keys are plain digits with no brackets. Any other string, such as "0", "7" or "01", is
	 * absent, and getDiceArrayIndex returns -1 for it.
	 */
	private void initializeWeiyouDiceMap() {
		mWeiyouDiceMap = new HashMap<String, Integer>();
		mWeiyouDiceMap.put("1", 0);
		mWeiyouDiceMap.put("2", 1);
		mWeiyouDiceMap.put("3", 2);
		mWeiyouDiceMap.put("4", 3);
		mWeiyouDiceMap.put("5", 4);
		mWeiyouDiceMap.put("6", 5);
	}
	
	/**
	 * Entries mostly come in pairs: a code point, then a second code point from the 0xE000 range,
	 * both mapped to the same drawable. Text carrying either form therefore renders with one
	 * image. Several drawables are also reused across unrelated pairs, which is fine because the
	 * map only goes from key to value. A key put twice keeps only the value of its last put.
	 */
	private void initializeEmojiMap() {
		mEmojiMap = new HashMap<Long, Integer>();
		// The cast to long boxes the key as a Long. translateEmoji casts before containsKey for
		// the same reason: an Integer key never equals a Long key in a HashMap.
		mEmojiMap.put( (long)0x1f604, R.drawable.emoji_360);
		mEmojiMap.put((long) 0xe415, R.drawable.emoji_360);
		mEmojiMap.put((long) 0x1f60a, R.drawable.emoji_85);
		mEmojiMap.put((long) 0xe056, R.drawable.emoji_85);
		mEmojiMap.put((long) 0x1f603, R.drawable.emoji_86);
		mEmojiMap.put((long) 0xe057, R.drawable.emoji_86);
		mEmojiMap.put((long) 0x263a, R.drawable.emoji_359);
		mEmojiMap.put((long) 0xe414, R.drawable.emoji_359);
		mEmojiMap.put((long) 0x1f609, R.drawable.emoji_344);
		mEmojiMap.put((long) 0xe405, R.drawable.emoji_344);
		mEmojiMap.put((long) 0x1f60d, R.drawable.emoji_95);
		mEmojiMap.put((long) 0xe106, R.drawable.emoji_95);
		mEmojiMap.put((long) 0x1f618, R.drawable.emoji_363);
		mEmojiMap.put((long) 0xe418, R.drawable.emoji_363);
		mEmojiMap.put((long) 0x1f61a, R.drawable.emoji_362);
		mEmojiMap.put((long) 0xe417, R.drawable.emoji_362);
		mEmojiMap.put((long) 0x1f633, R.drawable.emoji_352);
		mEmojiMap.put((long) 0xe40d, R.drawable.emoji_352);
		mEmojiMap.put((long) 0x1f60c, R.drawable.emoji_349);
		mEmojiMap.put((long) 0xe40a, R.drawable.emoji_349);
		mEmojiMap.put((long) 0x1f601, R.drawable.emoji_343);
		mEmojiMap.put((long) 0xe404, R.drawable.emoji_343);
		mEmojiMap.put((long) 0x1f61c, R.drawable.emoji_94);
		mEmojiMap.put((long) 0xe105, R.drawable.emoji_94);
		mEmojiMap.put((long) 0x1f61d, R.drawable.emoji_348);
		mEmojiMap.put((long) 0xe409, R.drawable.emoji_348);
		mEmojiMap.put((long) 0x1f612, R.drawable.emoji_353);
		mEmojiMap.put((long) 0xe40e, R.drawable.emoji_353);
		mEmojiMap.put((long) 0x1f60f, R.drawable.emoji_341);
		mEmojiMap.put((long) 0xe402, R.drawable.emoji_341);
		mEmojiMap.put((long) 0x1f613, R.drawable.emoji_97);
		mEmojiMap.put((long) 0xe108, R.drawable.emoji_97);
		mEmojiMap.put((long) 0x1f614, R.drawable.emoji_342);
		mEmojiMap.put((long) 0xe403, R.drawable.emoji_342);
		mEmojiMap.put((long) 0x1f61e, R.drawable.emoji_87);
		mEmojiMap.put((long) 0xe058, R.drawable.emoji_87);
		mEmojiMap.put((long) 0x1f616, R.drawable.emoji_346);
		mEmojiMap.put((long) 0xe407, R.drawable.emoji_346);
		mEmojiMap.put((long) 0x1f625, R.drawable.emoji_340);
		mEmojiMap.put((long) 0xe401, R.drawable.emoji_340);
		mEmojiMap.put((long) 0x1f630, R.drawable.emoji_354);
		mEmojiMap.put((long) 0xe40f, R.drawable.emoji_354);
		mEmojiMap.put((long) 0x1f628, R.drawable.emoji_350);
		mEmojiMap.put((long) 0xe40b, R.drawable.emoji_350);
		mEmojiMap.put((long) 0x1f623, R.drawable.emoji_345);
		mEmojiMap.put((long) 0xe406, R.drawable.emoji_345);
		mEmojiMap.put((long) 0x1f622, R.drawable.emoji_358);
		mEmojiMap.put((long) 0xe413, R.drawable.emoji_358);
		mEmojiMap.put((long) 0x1f62d, R.drawable.emoji_356);
		mEmojiMap.put((long) 0xe411, R.drawable.emoji_356);
		mEmojiMap.put((long) 0x1f602, R.drawable.emoji_357);
		mEmojiMap.put((long) 0xe412, R.drawable.emoji_357);
		mEmojiMap.put((long) 0x1f632, R.drawable.emoji_355);
		mEmojiMap.put((long) 0xe410, R.drawable.emoji_355);
		mEmojiMap.put((long) 0x1f631, R.drawable.emoji_96);
		mEmojiMap.put((long) 0xe107, R.drawable.emoji_96);
		mEmojiMap.put((long) 0x1f620, R.drawable.emoji_88);
		mEmojiMap.put((long) 0xe059, R.drawable.emoji_88);
		mEmojiMap.put((long) 0x1f621, R.drawable.emoji_361);
		mEmojiMap.put((long) 0xe416, R.drawable.emoji_361);
		mEmojiMap.put((long) 0x1f62a, R.drawable.emoji_347);
		mEmojiMap.put((long) 0xe408, R.drawable.emoji_347);
		mEmojiMap.put((long) 0x1f637, R.drawable.emoji_351);
		mEmojiMap.put((long) 0xe40c, R.drawable.emoji_351);
		//Hearts
		mEmojiMap.put((long) 0x1f47f, R.drawable.emoji_115);
		mEmojiMap.put((long) 0xe11a, R.drawable.emoji_115);
		mEmojiMap.put((long) 0x1f47d, R.drawable.emoji_101);
		mEmojiMap.put((long) 0xe10c, R.drawable.emoji_101);
		mEmojiMap.put((long) 0x1f49b, R.drawable.emoji_306);
		mEmojiMap.put((long) 0xe32c, R.drawable.emoji_306);
		mEmojiMap.put((long) 0x1f499, R.drawable.emoji_304);
		mEmojiMap.put((long) 0xe32a, R.drawable.emoji_304);
		mEmojiMap.put((long) 0x1f49c, R.drawable.emoji_307);
		mEmojiMap.put((long) 0xe32d, R.drawable.emoji_307);
		mEmojiMap.put((long) 0x1f497, R.drawable.emoji_302);
		mEmojiMap.put((long) 0xe328, R.drawable.emoji_302);
		mEmojiMap.put((long) 0x1f49a, R.drawable.emoji_305);
		mEmojiMap.put((long) 0xe32b, R.drawable.emoji_305);
		mEmojiMap.put((long) 0x2764, R.drawable.emoji_33);
		mEmojiMap.put((long) 0xe022, R.drawable.emoji_33);
		mEmojiMap.put((long) 0x1f494, R.drawable.emoji_34);
		mEmojiMap.put((long) 0xe023, R.drawable.emoji_34);
		mEmojiMap.put((long) 0x1f493, R.drawable.emoji_301);
		mEmojiMap.put((long) 0xe327, R.drawable.emoji_301);
		mEmojiMap.put((long) 0x1f498, R.drawable.emoji_303);
		mEmojiMap.put((long) 0xe329, R.drawable.emoji_303);
		mEmojiMap.put((long) 0x2728, R.drawable.emoji_308);
		mEmojiMap.put((long) 0xe32e, R.drawable.emoji_308);
		mEmojiMap.put((long) 0x1f31f, R.drawable.emoji_315);
		mEmojiMap.put((long) 0xe335, R.drawable.emoji_315);
		mEmojiMap.put((long) 0x1f4a2, R.drawable.emoji_314);
		mEmojiMap.put((long) 0xe334, R.drawable.emoji_314);
		mEmojiMap.put((long) 0x2755, R.drawable.emoji_317);
		mEmojiMap.put((long) 0xe337, R.drawable.emoji_317);
		mEmojiMap.put((long) 0x2754, R.drawable.emoji_316);
		mEmojiMap.put((long) 0xe336, R.drawable.emoji_316);
		mEmojiMap.put((long) 0x1f4a4, R.drawable.emoji_149);
		mEmojiMap.put((long) 0xe13c, R.drawable.emoji_149);
		mEmojiMap.put((long) 0x1f4a8, R.drawable.emoji_310);
		mEmojiMap.put((long) 0xe330, R.drawable.emoji_310);
		mEmojiMap.put((long) 0x1f4a6, R.drawable.emoji_311);
		mEmojiMap.put((long) 0xe331, R.drawable.emoji_311);
		mEmojiMap.put((long) 0x1f3b6, R.drawable.emoji_300);
		mEmojiMap.put((long) 0xe326, R.drawable.emoji_300);
		mEmojiMap.put((long) 0x1f3b5, R.drawable.emoji_61);
		mEmojiMap.put((long) 0xe03e, R.drawable.emoji_61);
		mEmojiMap.put((long) 0x1f525, R.drawable.emoji_118);
		mEmojiMap.put((long) 0xe11d, R.drawable.emoji_118);
		mEmojiMap.put((long) 0x1f4a9, R.drawable.emoji_89);
		mEmojiMap.put((long) 0xe05a, R.drawable.emoji_89);
		//Hands
		mEmojiMap.put((long) 0x1f44d, R.drawable.emoji_13);
		mEmojiMap.put((long) 0xe00e, R.drawable.emoji_13);
		mEmojiMap.put((long) 0x1f44e, R.drawable.emoji_372);
		mEmojiMap.put((long) 0xe421, R.drawable.emoji_372);
		mEmojiMap.put((long) 0x1f44c, R.drawable.emoji_371);
		mEmojiMap.put((long) 0xe420, R.drawable.emoji_371);
		mEmojiMap.put((long) 0x1f44a, R.drawable.emoji_12);
		mEmojiMap.put((long) 0xe00d, R.drawable.emoji_12);
		mEmojiMap.put((long) 0x270a, R.drawable.emoji_15);
		mEmojiMap.put((long) 0xe010, R.drawable.emoji_15);
		mEmojiMap.put((long) 0x270c, R.drawable.emoji_16);
		mEmojiMap.put((long) 0xe011, R.drawable.emoji_16);
		mEmojiMap.put((long) 0x1f44b, R.drawable.emoji_369);
		mEmojiMap.put((long) 0xe41e, R.drawable.emoji_369);
		mEmojiMap.put((long) 0x270b, R.drawable.emoji_17);
		mEmojiMap.put((long) 0xe012, R.drawable.emoji_17);
		mEmojiMap.put((long) 0x1f450, R.drawable.emoji_373);
		mEmojiMap.put((long) 0xe422, R.drawable.emoji_373);
		mEmojiMap.put((long) 0x1f446, R.drawable.emoji_225);
		mEmojiMap.put((long) 0xe22e, R.drawable.emoji_225);
		mEmojiMap.put((long) 0x1f447, R.drawable.emoji_226);
		mEmojiMap.put((long) 0xe22f, R.drawable.emoji_226);
		mEmojiMap.put((long) 0x1f449, R.drawable.emoji_228);
		mEmojiMap.put((long) 0xe231, R.drawable.emoji_228);
		mEmojiMap.put((long) 0x1f448, R.drawable.emoji_227);
		mEmojiMap.put((long) 0xe230, R.drawable.emoji_227);
		mEmojiMap.put((long) 0x1f64c, R.drawable.emoji_378);
		mEmojiMap.put((long) 0xe427, R.drawable.emoji_378);
		mEmojiMap.put((long) 0x1f64f, R.drawable.emoji_368);
		mEmojiMap.put((long) 0xe41d, R.drawable.emoji_368);
		mEmojiMap.put((long) 0x261d, R.drawable.emoji_14);
		mEmojiMap.put((long) 0xe00f, R.drawable.emoji_14);
		mEmojiMap.put((long) 0x1f44f, R.drawable.emoji_370);
		mEmojiMap.put((long) 0xe41f, R.drawable.emoji_370);
		mEmojiMap.put((long) 0x1f4aa, R.drawable.emoji_165);
		mEmojiMap.put((long) 0xe14c, R.drawable.emoji_165);
		mEmojiMap.put((long) 0x1f6b6, R.drawable.emoji_180);
		mEmojiMap.put((long) 0xe201, R.drawable.emoji_180);
		mEmojiMap.put((long) 0x1f3c3, R.drawable.emoji_110);
		mEmojiMap.put((long) 0xe115, R.drawable.emoji_110);
		mEmojiMap.put((long) 0x1f46b, R.drawable.emoji_379);
		mEmojiMap.put((long) 0xe428, R.drawable.emoji_379);
		mEmojiMap.put((long) 0x1f483, R.drawable.emoji_446);
		mEmojiMap.put((long) 0xe51f, R.drawable.emoji_446);
		mEmojiMap.put((long) 0x1f46f, R.drawable.emoji_380);
		mEmojiMap.put((long) 0xe429, R.drawable.emoji_380);
		mEmojiMap.put((long) 0x1f646, R.drawable.emoji_375);
		mEmojiMap.put((long) 0xe424, R.drawable.emoji_375);
		mEmojiMap.put((long) 0x1f645, R.drawable.emoji_374);
		mEmojiMap.put((long) 0xe423, R.drawable.emoji_374);
		mEmojiMap.put((long) 0x1f481, R.drawable.emoji_262);
		mEmojiMap.put((long) 0xe253, R.drawable.emoji_262);
		mEmojiMap.put((long) 0x1f647, R.drawable.emoji_377);
		mEmojiMap.put((long) 0xe426, R.drawable.emoji_377);
		mEmojiMap.put((long) 0x1f491, R.drawable.emoji_376);
		mEmojiMap.put((long) 0xe425, R.drawable.emoji_376);
		mEmojiMap.put((long) 0x1f486, R.drawable.emoji_292);
		mEmojiMap.put((long) 0xe31e, R.drawable.emoji_292);
		mEmojiMap.put((long) 0x1f487, R.drawable.emoji_293);
		mEmojiMap.put((long) 0xe31f, R.drawable.emoji_293);
		mEmojiMap.put((long) 0x1f485, R.drawable.emoji_291);
		mEmojiMap.put((long) 0xe31d, R.drawable.emoji_291);
		mEmojiMap.put((long) 0x1f466, R.drawable.emoji_0);
		mEmojiMap.put((long) 0xe001, R.drawable.emoji_0);
		mEmojiMap.put((long) 0x1f467, R.drawable.emoji_1);
		mEmojiMap.put((long) 0xe002, R.drawable.emoji_1);
		mEmojiMap.put((long) 0x1f469, R.drawable.emoji_4);
		mEmojiMap.put((long) 0xe005, R.drawable.emoji_4);
		mEmojiMap.put((long) 0x1f468, R.drawable.emoji_3);
		mEmojiMap.put((long) 0xe004, R.drawable.emoji_3);
		mEmojiMap.put((long) 0x1f476, R.drawable.emoji_439);
		mEmojiMap.put((long) 0xe51a, R.drawable.emoji_439);
		mEmojiMap.put((long) 0x1f475, R.drawable.emoji_440);
		mEmojiMap.put((long) 0xe519, R.drawable.emoji_440);
		mEmojiMap.put((long) 0x1f474, R.drawable.emoji_441);
		mEmojiMap.put((long) 0xe518, R.drawable.emoji_441);
		mEmojiMap.put((long) 0x1f471, R.drawable.emoji_436);
		mEmojiMap.put((long) 0xe515, R.drawable.emoji_436);
		mEmojiMap.put((long) 0x1f472, R.drawable.emoji_437);
		mEmojiMap.put((long) 0xe516, R.drawable.emoji_437);
		mEmojiMap.put((long) 0x1f473, R.drawable.emoji_438);
		mEmojiMap.put((long) 0xe517, R.drawable.emoji_438);
		mEmojiMap.put((long) 0x1f477, R.drawable.emoji_442);
		mEmojiMap.put((long) 0xe51b, R.drawable.emoji_442);
		mEmojiMap.put((long) 0x1f46e, R.drawable.emoji_171);
		mEmojiMap.put((long) 0xe152, R.drawable.emoji_171);
		mEmojiMap.put((long) 0x1f47c, R.drawable.emoji_77);
		mEmojiMap.put((long) 0xe04e, R.drawable.emoji_77);
		mEmojiMap.put((long) 0x1f478, R.drawable.emoji_443);
		mEmojiMap.put((long) 0xe51c, R.drawable.emoji_443);
		mEmojiMap.put((long) 0x1f482, R.drawable.emoji_445);
		mEmojiMap.put((long) 0xe51e, R.drawable.emoji_445);
		mEmojiMap.put((long) 0x1f480, R.drawable.emoji_117);
		mEmojiMap.put((long) 0xe11c, R.drawable.emoji_117);
		mEmojiMap.put((long) 0x1f463, R.drawable.emoji_469);
		mEmojiMap.put((long) 0xe536, R.drawable.emoji_469);
		mEmojiMap.put((long) 0x1f444, R.drawable.emoji_367);
		mEmojiMap.put((long) 0xe41c, R.drawable.emoji_367);
		mEmojiMap.put((long) 0x1f442, R.drawable.emoji_366);
		mEmojiMap.put((long) 0xe41b, R.drawable.emoji_366);
		mEmojiMap.put((long) 0x1f440, R.drawable.emoji_364);
		mEmojiMap.put((long) 0xe419, R.drawable.emoji_364);
		mEmojiMap.put((long) 0x1f443, R.drawable.emoji_365);
		mEmojiMap.put((long) 0xe41a, R.drawable.emoji_365);
		mEmojiMap.put((long) 0x1f38d, R.drawable.emoji_393);
		mEmojiMap.put((long) 0xe436, R.drawable.emoji_393);
		mEmojiMap.put((long) 0x1f49d, R.drawable.emoji_394);
		mEmojiMap.put((long) 0xe437, R.drawable.emoji_394);
		mEmojiMap.put((long) 0x1f38e, R.drawable.emoji_395);
		mEmojiMap.put((long) 0xe438, R.drawable.emoji_395);
		mEmojiMap.put((long) 0x1f392, R.drawable.emoji_397);
		mEmojiMap.put((long) 0xe43a, R.drawable.emoji_397);
		mEmojiMap.put((long) 0x1f38f, R.drawable.emoji_398);
		mEmojiMap.put((long) 0xe43b, R.drawable.emoji_398);
		mEmojiMap.put((long) 0x1f386, R.drawable.emoji_112);
		mEmojiMap.put((long) 0xe117, R.drawable.emoji_112);
		mEmojiMap.put((long) 0x1f387, R.drawable.emoji_403);
		mEmojiMap.put((long) 0xe440, R.drawable.emoji_403);
		mEmojiMap.put((long) 0x1f390, R.drawable.emoji_405);
		mEmojiMap.put((long) 0xe442, R.drawable.emoji_405);
		mEmojiMap.put((long) 0x1f391, R.drawable.emoji_409);
		mEmojiMap.put((long) 0xe446, R.drawable.emoji_409);
		mEmojiMap.put((long) 0x1f383, R.drawable.emoji_408);
		mEmojiMap.put((long) 0xe445, R.drawable.emoji_408);
		mEmojiMap.put((long) 0x1f47b, R.drawable.emoji_116);
		mEmojiMap.put((long) 0xe11b, R.drawable.emoji_116);
		mEmojiMap.put((long) 0x1f385, R.drawable.emoji_411);
		mEmojiMap.put((long) 0xe448, R.drawable.emoji_411);
		mEmojiMap.put((long) 0x1f384, R.drawable.emoji_50);
		mEmojiMap.put((long) 0xe033, R.drawable.emoji_50);
		mEmojiMap.put((long) 0x1f381, R.drawable.emoji_107);
		mEmojiMap.put((long) 0xe112, R.drawable.emoji_107);
		mEmojiMap.put((long) 0x1f514, R.drawable.emoji_299);
		mEmojiMap.put((long) 0xe325, R.drawable.emoji_299);
		mEmojiMap.put((long) 0x1f389, R.drawable.emoji_280);
		mEmojiMap.put((long) 0xe312, R.drawable.emoji_280);
		mEmojiMap.put((long) 0x1f388, R.drawable.emoji_278);
		mEmojiMap.put((long) 0xe310, R.drawable.emoji_278);
		mEmojiMap.put((long) 0x1f4bf, R.drawable.emoji_127);
		mEmojiMap.put((long) 0xe126, R.drawable.emoji_127);
		mEmojiMap.put((long) 0x1f4c0, R.drawable.emoji_128);
		mEmojiMap.put((long) 0xe127, R.drawable.emoji_128);
		mEmojiMap.put((long) 0x1f4f7, R.drawable.emoji_7);
		mEmojiMap.put((long) 0xe008, R.drawable.emoji_7);
		mEmojiMap.put((long) 0x1f3a5, R.drawable.emoji_60);
		mEmojiMap.put((long) 0xe03d, R.drawable.emoji_60);
		mEmojiMap.put((long) 0x1f4bb, R.drawable.emoji_11);
		mEmojiMap.put((long) 0xe00c, R.drawable.emoji_11);
		mEmojiMap.put((long) 0x1f4fa, R.drawable.emoji_131);
		mEmojiMap.put((long) 0xe12a, R.drawable.emoji_131);
		mEmojiMap.put((long) 0x1f4f1, R.drawable.emoji_9);
		mEmojiMap.put((long) 0xe00a, R.drawable.emoji_9);
		mEmojiMap.put((long) 0x1f4e0, R.drawable.emoji_10);
		mEmojiMap.put((long) 0xe00b, R.drawable.emoji_10);
		mEmojiMap.put((long) 0x260e, R.drawable.emoji_8);
		mEmojiMap.put((long) 0xe009, R.drawable.emoji_8);
		mEmojiMap.put((long) 0x1f4bd, R.drawable.emoji_284);
		mEmojiMap.put((long) 0xe316, R.drawable.emoji_284);
		mEmojiMap.put((long) 0x1f4fc, R.drawable.emoji_130);
		mEmojiMap.put((long) 0xe129, R.drawable.emoji_130);
		mEmojiMap.put((long) 0x1f50a, R.drawable.emoji_154);
		mEmojiMap.put((long) 0xe141, R.drawable.emoji_154);
		mEmojiMap.put((long) 0x1f4e2, R.drawable.emoji_155);
		mEmojiMap.put((long) 0xe142, R.drawable.emoji_155);
		mEmojiMap.put((long) 0x1f4e3, R.drawable.emoji_285);
		mEmojiMap.put((long) 0xe317, R.drawable.emoji_285);
		mEmojiMap.put((long) 0x1f4fb, R.drawable.emoji_129);
		mEmojiMap.put((long) 0xe128, R.drawable.emoji_129);
		mEmojiMap.put((long) 0x1f4e1, R.drawable.emoji_164);
		mEmojiMap.put((long) 0xe14b, R.drawable.emoji_164);
		mEmojiMap.put((long) 0x27bf, R.drawable.emoji_196);
		mEmojiMap.put((long) 0xe211, R.drawable.emoji_196);
		mEmojiMap.put((long) 0x1f50d, R.drawable.emoji_109);
		mEmojiMap.put((long) 0xe114, R.drawable.emoji_109);
		mEmojiMap.put((long) 0x1f513, R.drawable.emoji_158);
		mEmojiMap.put((long) 0xe145, R.drawable.emoji_158);
		mEmojiMap.put((long) 0x1f512, R.drawable.emoji_157);
		mEmojiMap.put((long) 0xe144, R.drawable.emoji_157);
		mEmojiMap.put((long) 0x1f511, R.drawable.emoji_62);
		mEmojiMap.put((long) 0xe03f, R.drawable.emoji_62);
		mEmojiMap.put((long) 0x2702, R.drawable.emoji_281);
		mEmojiMap.put((long) 0xe313, R.drawable.emoji_281);
		mEmojiMap.put((long) 0x1f528, R.drawable.emoji_111);
		mEmojiMap.put((long) 0xe116, R.drawable.emoji_111);
		mEmojiMap.put((long) 0x1f4a1, R.drawable.emoji_104);
		mEmojiMap.put((long) 0xe10f, R.drawable.emoji_104);
		mEmojiMap.put((long) 0x1f4f2, R.drawable.emoji_93);
		mEmojiMap.put((long) 0xe104, R.drawable.emoji_93);
		mEmojiMap.put((long) 0x1f4e9, R.drawable.emoji_92);
		mEmojiMap.put((long) 0xe103, R.drawable.emoji_92);
		mEmojiMap.put((long) 0x1f4eb, R.drawable.emoji_90);
		mEmojiMap.put((long) 0xe101, R.drawable.emoji_90);
		mEmojiMap.put((long) 0x1f4ee, R.drawable.emoji_91);
		mEmojiMap.put((long) 0xe102, R.drawable.emoji_91);
		mEmojiMap.put((long) 0x1f6c0, R.drawable.emoji_152);
		mEmojiMap.put((long) 0xe13f, R.drawable.emoji_152);
		mEmojiMap.put((long) 0x1f6bd, R.drawable.emoji_153);
		mEmojiMap.put((long) 0xe140, R.drawable.emoji_153);
		mEmojiMap.put((long) 0x1f4ba, R.drawable.emoji_120);
		mEmojiMap.put((long) 0xe11f, R.drawable.emoji_120);
		mEmojiMap.put((long) 0x1f4b0, R.drawable.emoji_136);
		mEmojiMap.put((long) 0xe12f, R.drawable.emoji_136);
		mEmojiMap.put((long) 0x1f531, R.drawable.emoji_48);
		mEmojiMap.put((long) 0xe031, R.drawable.emoji_48);
		mEmojiMap.put((long) 0x1f6ac, R.drawable.emoji_276);
		mEmojiMap.put((long) 0xe30e, R.drawable.emoji_276);
		mEmojiMap.put((long) 0x1f4a3, R.drawable.emoji_279);
		mEmojiMap.put((long) 0xe311, R.drawable.emoji_279);
		mEmojiMap.put((long) 0x1f52b, R.drawable.emoji_108);
		mEmojiMap.put((long) 0xe113, R.drawable.emoji_108);
		mEmojiMap.put((long) 0x1f48a, R.drawable.emoji_277);
		mEmojiMap.put((long) 0xe30f, R.drawable.emoji_277);
		mEmojiMap.put((long) 0x1f489, R.drawable.emoji_148);
		mEmojiMap.put((long) 0xe13b, R.drawable.emoji_148);
		mEmojiMap.put((long) 0x1f3c8, R.drawable.emoji_382);
		mEmojiMap.put((long) 0xe42b, R.drawable.emoji_382);
		mEmojiMap.put((long) 0x1f3c0, R.drawable.emoji_381);
		mEmojiMap.put((long) 0xe42a, R.drawable.emoji_381);
		mEmojiMap.put((long) 0x26bd, R.drawable.emoji_23);
		mEmojiMap.put((long) 0xe018, R.drawable.emoji_23);
		mEmojiMap.put((long) 0x26be, R.drawable.emoji_21);
		mEmojiMap.put((long) 0xe016, R.drawable.emoji_21);
		mEmojiMap.put((long) 0x1f3be, R.drawable.emoji_20);
		mEmojiMap.put((long) 0xe015, R.drawable.emoji_20);
		mEmojiMap.put((long) 0x1f3b1, R.drawable.emoji_383);
		mEmojiMap.put((long) 0xe42c, R.drawable.emoji_383);
		mEmojiMap.put((long) 0x1f3ca, R.drawable.emoji_384);
		mEmojiMap.put((long) 0xe42d, R.drawable.emoji_384);
		mEmojiMap.put((long) 0x1f3c4, R.drawable.emoji_22);
		mEmojiMap.put((long) 0xe017, R.drawable.emoji_22);
		mEmojiMap.put((long) 0x1f3bf, R.drawable.emoji_18);
		mEmojiMap.put((long) 0xe013, R.drawable.emoji_18);
		mEmojiMap.put((long) 0x2660, R.drawable.emoji_193);
		mEmojiMap.put((long) 0xe20e, R.drawable.emoji_193);
		mEmojiMap.put((long) 0x2665, R.drawable.emoji_191);
		mEmojiMap.put((long) 0xe20c, R.drawable.emoji_191);
		mEmojiMap.put((long) 0x2663, R.drawable.emoji_194);
		mEmojiMap.put((long) 0xe20f, R.drawable.emoji_194);
		mEmojiMap.put((long) 0x2666, R.drawable.emoji_192);
		mEmojiMap.put((long) 0xe20d, R.drawable.emoji_192);
		mEmojiMap.put((long) 0x1f3c6, R.drawable.emoji_138);
		mEmojiMap.put((long) 0xe131, R.drawable.emoji_138);
		mEmojiMap.put((long) 0x1f47e, R.drawable.emoji_132);
		mEmojiMap.put((long) 0xe12b, R.drawable.emoji_132);
		mEmojiMap.put((long) 0x1f3af, R.drawable.emoji_137);
		mEmojiMap.put((long) 0xe130, R.drawable.emoji_137);
		mEmojiMap.put((long) 0x1f004, R.drawable.emoji_134);
		mEmojiMap.put((long) 0xe12d, R.drawable.emoji_134);
		mEmojiMap.put((long) 0x1f3ac, R.drawable.emoji_298);
		mEmojiMap.put((long) 0xe324, R.drawable.emoji_298);
		mEmojiMap.put((long) 0x1f4dd, R.drawable.emoji_263);
		mEmojiMap.put((long) 0xe301, R.drawable.emoji_263);
		mEmojiMap.put((long) 0x1f4d6, R.drawable.emoji_161);
		mEmojiMap.put((long) 0xe148, R.drawable.emoji_161);
		mEmojiMap.put((long) 0x1f3a8, R.drawable.emoji_417);
		mEmojiMap.put((long) 0xe052, R.drawable.emoji_417);
		mEmojiMap.put((long) 0x1f3a4, R.drawable.emoji_59);
		mEmojiMap.put((long) 0xe03c, R.drawable.emoji_59);
		mEmojiMap.put((long) 0x1f3a7, R.drawable.emoji_272);
		mEmojiMap.put((long) 0xe30a, R.drawable.emoji_272);
		mEmojiMap.put((long) 0x1f3ba, R.drawable.emoji_63);
		mEmojiMap.put((long) 0xe042, R.drawable.emoji_63);
		mEmojiMap.put((long) 0x1f3b7, R.drawable.emoji_65);
		mEmojiMap.put((long) 0xe040, R.drawable.emoji_65);
		mEmojiMap.put((long) 0x1f3b8, R.drawable.emoji_64);
		mEmojiMap.put((long) 0xe041, R.drawable.emoji_64);
		mEmojiMap.put((long) 0x303d, R.drawable.emoji_133);
		mEmojiMap.put((long) 0xe12c, R.drawable.emoji_133);
		mEmojiMap.put((long) 0x1f461, R.drawable.emoji_288);
		mEmojiMap.put((long) 0xe31a, R.drawable.emoji_288);
		mEmojiMap.put((long) 0x1f460, R.drawable.emoji_151);
		mEmojiMap.put((long) 0xe13e, R.drawable.emoji_151);
		mEmojiMap.put((long) 0x1f462, R.drawable.emoji_289);
		mEmojiMap.put((long) 0xe31b, R.drawable.emoji_289);
		mEmojiMap.put((long) 0x1f455, R.drawable.emoji_5);
		mEmojiMap.put((long) 0xe006, R.drawable.emoji_5);
		mEmojiMap.put((long) 0x1f457, R.drawable.emoji_287);
		mEmojiMap.put((long) 0xe319, R.drawable.emoji_287);
		mEmojiMap.put((long) 0x1f458, R.drawable.emoji_295);
		mEmojiMap.put((long) 0xe321, R.drawable.emoji_295);
		mEmojiMap.put((long) 0x1f459, R.drawable.emoji_296);
		mEmojiMap.put((long) 0xe322, R.drawable.emoji_296);
		mEmojiMap.put((long) 0x1f380, R.drawable.emoji_282);
		mEmojiMap.put((long) 0xe314, R.drawable.emoji_282);
		mEmojiMap.put((long) 0x1f3a9, R.drawable.emoji_418);
		mEmojiMap.put((long) 0xe503, R.drawable.emoji_418);
		mEmojiMap.put((long) 0x1f451, R.drawable.emoji_103);
		mEmojiMap.put((long) 0xe10e, R.drawable.emoji_103);
		mEmojiMap.put((long) 0x1f452, R.drawable.emoji_286);
		mEmojiMap.put((long) 0xe318, R.drawable.emoji_286);
		mEmojiMap.put((long) 0x1f302, R.drawable.emoji_399);
		mEmojiMap.put((long) 0xe43c, R.drawable.emoji_399);
		mEmojiMap.put((long) 0x1f4bc, R.drawable.emoji_119);
		mEmojiMap.put((long) 0xe11e, R.drawable.emoji_119);
		mEmojiMap.put((long) 0x1f45c, R.drawable.emoji_297);
		mEmojiMap.put((long) 0xe323, R.drawable.emoji_297);
		mEmojiMap.put((long) 0x1f484, R.drawable.emoji_290);
		mEmojiMap.put((long) 0xe31c, R.drawable.emoji_290);
		mEmojiMap.put((long) 0x1f48d, R.drawable.emoji_51);
		mEmojiMap.put((long) 0xe034, R.drawable.emoji_51);
		mEmojiMap.put((long) 0x1f48e, R.drawable.emoji_52);
		mEmojiMap.put((long) 0xe035, R.drawable.emoji_52);
		mEmojiMap.put((long) 0x2615, R.drawable.emoji_68);
		mEmojiMap.put((long) 0xe045, R.drawable.emoji_68);
		mEmojiMap.put((long) 0x1f375, R.drawable.emoji_318);
		mEmojiMap.put((long) 0xe338, R.drawable.emoji_318);
		mEmojiMap.put((long) 0x1f37a, R.drawable.emoji_70);
		mEmojiMap.put((long) 0xe047, R.drawable.emoji_70);
		mEmojiMap.put((long) 0x1f37b, R.drawable.emoji_274);
		mEmojiMap.put((long) 0xe30c, R.drawable.emoji_274);
		mEmojiMap.put((long) 0x1f378, R.drawable.emoji_67);
		mEmojiMap.put((long) 0xe044, R.drawable.emoji_67);
		mEmojiMap.put((long) 0x1f376, R.drawable.emoji_273);
		mEmojiMap.put((long) 0xe30b, R.drawable.emoji_273);
		mEmojiMap.put((long) 0x1f374, R.drawable.emoji_66);
		mEmojiMap.put((long) 0xe043, R.drawable.emoji_66);
		mEmojiMap.put((long) 0x1f354, R.drawable.emoji_121);
		mEmojiMap.put((long) 0xe120, R.drawable.emoji_121);
		mEmojiMap.put((long) 0x1f35f, R.drawable.emoji_321);
		mEmojiMap.put((long) 0xe33b, R.drawable.emoji_321);
		mEmojiMap.put((long) 0x1f35d, R.drawable.emoji_325);
		mEmojiMap.put((long) 0xe33f, R.drawable.emoji_325);
		mEmojiMap.put((long) 0x1f35b, R.drawable.emoji_327);
		mEmojiMap.put((long) 0xe341, R.drawable.emoji_327);
		mEmojiMap.put((long) 0x1f371, R.drawable.emoji_338);
		mEmojiMap.put((long) 0xe34c, R.drawable.emoji_338);
		mEmojiMap.put((long) 0x1f363, R.drawable.emoji_330);
		mEmojiMap.put((long) 0xe344, R.drawable.emoji_330);
		mEmojiMap.put((long) 0x1f359, R.drawable.emoji_328);
		mEmojiMap.put((long) 0xe342, R.drawable.emoji_328);
		mEmojiMap.put((long) 0x1f358, R.drawable.emoji_323);
		mEmojiMap.put((long) 0xe33d, R.drawable.emoji_323);
		mEmojiMap.put((long) 0x1f35a, R.drawable.emoji_324);
		mEmojiMap.put((long) 0xe33e, R.drawable.emoji_324);
		mEmojiMap.put((long) 0x1f35c, R.drawable.emoji_326);
		mEmojiMap.put((long) 0xe340, R.drawable.emoji_326);
		mEmojiMap.put((long) 0x1f372, R.drawable.emoji_339);
		// The second key of this pair is below 0x1000, unlike its neighbours. Lookups still only
		// match a message code point equal to it exactly.
		mEmojiMap.put((long) 0x034d, R.drawable.emoji_339);
		mEmojiMap.put((long) 0x1f35e, R.drawable.emoji_319);
		mEmojiMap.put((long) 0xe339, R.drawable.emoji_319);
		mEmojiMap.put((long) 0x1f362, R.drawable.emoji_329);
		mEmojiMap.put((long) 0xe343, R.drawable.emoji_329);
		mEmojiMap.put((long) 0x1f361, R.drawable.emoji_322);
		mEmojiMap.put((long) 0xe33c, R.drawable.emoji_322);
		mEmojiMap.put((long) 0x1f366, R.drawable.emoji_320);
		mEmojiMap.put((long) 0xe33a, R.drawable.emoji_320);
		mEmojiMap.put((long) 0x1f367, R.drawable.emoji_402);
		mEmojiMap.put((long) 0xe43f, R.drawable.emoji_402);
		mEmojiMap.put((long) 0xe34b, R.drawable.emoji_337);
		mEmojiMap.put((long) 0x1f382, R.drawable.emoji_337);
		mEmojiMap.put((long) 0x1f370, R.drawable.emoji_69);
		mEmojiMap.put((long) 0xe046, R.drawable.emoji_69);
		mEmojiMap.put((long) 0x1f34e, R.drawable.emoji_331);
		mEmojiMap.put((long) 0xe345, R.drawable.emoji_331);
		mEmojiMap.put((long) 0x1f34a, R.drawable.emoji_332);
		mEmojiMap.put((long) 0xe346, R.drawable.emoji_332);
		mEmojiMap.put((long) 0x1f349, R.drawable.emoji_344);
		mEmojiMap.put((long) 0xe348, R.drawable.emoji_344);
		mEmojiMap.put((long) 0x1f353, R.drawable.emoji_333);
		mEmojiMap.put((long) 0xe347, R.drawable.emoji_333);
		mEmojiMap.put((long) 0x1f346, R.drawable.emoji_336);
		mEmojiMap.put((long) 0xe34a, R.drawable.emoji_336);
		mEmojiMap.put((long) 0x1f345, R.drawable.emoji_335);
		mEmojiMap.put((long) 0xe349, R.drawable.emoji_335);
		mEmojiMap.put((long) 0x2600, R.drawable.emoji_73);
		mEmojiMap.put((long) 0xe04a, R.drawable.emoji_73);
		mEmojiMap.put((long) 0x2614, R.drawable.emoji_74);
		mEmojiMap.put((long) 0xe04b, R.drawable.emoji_74);
		mEmojiMap.put((long) 0x2601, R.drawable.emoji_72);
		mEmojiMap.put((long) 0xe049, R.drawable.emoji_72);
		mEmojiMap.put((long) 0x26c4, R.drawable.emoji_71);
		mEmojiMap.put((long) 0xe048, R.drawable.emoji_71);
		mEmojiMap.put((long) 0x1f319, R.drawable.emoji_75);
		mEmojiMap.put((long) 0xe04c, R.drawable.emoji_75);
		mEmojiMap.put((long) 0x26a1, R.drawable.emoji_150);
		mEmojiMap.put((long) 0xe13d, R.drawable.emoji_150);
		mEmojiMap.put((long) 0x1f300, R.drawable.emoji_406);
		mEmojiMap.put((long) 0xe443, R.drawable.emoji_406);
		mEmojiMap.put((long) 0x1f30a, R.drawable.emoji_401);
		mEmojiMap.put((long) 0x1e43e, R.drawable.emoji_401);
		mEmojiMap.put((long) 0x1f431, R.drawable.emoji_78);
		mEmojiMap.put((long) 0xe04f, R.drawable.emoji_78);
		mEmojiMap.put((long) 0x1f436, R.drawable.emoji_81);
		// 0xe052 was already put earlier with emoji_417. This later put replaces that value, so
		// after construction 0xe052 resolves to emoji_81.
		mEmojiMap.put((long) 0xe052, R.drawable.emoji_81);
		mEmojiMap.put((long) 0x1f42d, R.drawable.emoji_82);
		mEmojiMap.put((long) 0xe053, R.drawable.emoji_82);
		mEmojiMap.put((long) 0x1f439, R.drawable.emoji_451);
		mEmojiMap.put((long) 0xe524, R.drawable.emoji_451);
		mEmojiMap.put((long) 0x1f430, R.drawable.emoji_459);
		mEmojiMap.put((long) 0xe52c, R.drawable.emoji_459);
		mEmojiMap.put((long) 0x1f43a, R.drawable.emoji_457);
		mEmojiMap.put((long) 0xe52a, R.drawable.emoji_457);
		mEmojiMap.put((long) 0x1f438, R.drawable.emoji_464);
		mEmojiMap.put((long) 0xe531, R.drawable.emoji_464);
		mEmojiMap.put((long) 0x1f42f, R.drawable.emoji_79);
		mEmojiMap.put((long) 0xe050, R.drawable.emoji_79);
		mEmojiMap.put((long) 0x1f428, R.drawable.emoji_454);
		mEmojiMap.put((long) 0xe527, R.drawable.emoji_454);
		mEmojiMap.put((long) 0x1f43b, R.drawable.emoji_80);
		// This repeats the key and value of the previous line. HashMap keeps one entry, so the
		// pair adds a single key, and the same holds for the repeated puts that follow.
		mEmojiMap.put((long) 0x1f43b, R.drawable.emoji_80);
		mEmojiMap.put((long) 0x1f437, R.drawable.emoji_100);
		mEmojiMap.put((long) 0x1f437, R.drawable.emoji_100);
		mEmojiMap.put((long) 0x1f42e, R.drawable.emoji_458);
		mEmojiMap.put((long) 0x1f42e, R.drawable.emoji_458);
		mEmojiMap.put((long) 0x1f417, R.drawable.emoji_462);
		mEmojiMap.put((long) 0x1f417, R.drawable.emoji_462);
		mEmojiMap.put((long) 0x1f435, R.drawable.emoji_98);
		mEmojiMap.put((long) 0x1f435, R.drawable.emoji_98);
		mEmojiMap.put((long) 0x1f412, R.drawable.emoji_455);
		mEmojiMap.put((long) 0xe528, R.drawable.emoji_455);
		mEmojiMap.put((long) 0x1f434, R.drawable.emoji_25);
		mEmojiMap.put((long) 0xe01a, R.drawable.emoji_25);
		mEmojiMap.put((long) 0x1f40e, R.drawable.emoji_141);
		mEmojiMap.put((long) 0xe134, R.drawable.emoji_141);
		mEmojiMap.put((long) 0x1f42b, R.drawable.emoji_463);
		mEmojiMap.put((long) 0xe530, R.drawable.emoji_463);
		mEmojiMap.put((long) 0x1f411, R.drawable.emoji_456);
		mEmojiMap.put((long) 0xe529, R.drawable.emoji_456);
		mEmojiMap.put((long) 0x1f418, R.drawable.emoji_453);
		mEmojiMap.put((long) 0xe526, R.drawable.emoji_453);
		mEmojiMap.put((long) 0x1f40d, R.drawable.emoji_460);
		mEmojiMap.put((long) 0xe52d, R.drawable.emoji_460);
		mEmojiMap.put((long) 0x1f426, R.drawable.emoji_448);
		mEmojiMap.put((long) 0xe521, R.drawable.emoji_448);
		mEmojiMap.put((long) 0x1f424, R.drawable.emoji_450);
		mEmojiMap.put((long) 0xe523, R.drawable.emoji_450);
		mEmojiMap.put((long) 0x1f414, R.drawable.emoji_461);
		mEmojiMap.put((long) 0xe52e, R.drawable.emoji_461);
		mEmojiMap.put((long) 0x1f427, R.drawable.emoji_84);
		mEmojiMap.put((long) 0xe055, R.drawable.emoji_84);
		mEmojiMap.put((long) 0x1f41b, R.drawable.emoji_452);
		mEmojiMap.put((long) 0xe525, R.drawable.emoji_452);
		mEmojiMap.put((long) 0x1f419, R.drawable.emoji_99);
		mEmojiMap.put((long) 0xe10a, R.drawable.emoji_99);
		mEmojiMap.put((long) 0x1f420, R.drawable.emoji_449);
		mEmojiMap.put((long) 0xe522, R.drawable.emoji_449);
		mEmojiMap.put((long) 0x1f41f, R.drawable.emoji_24);
		mEmojiMap.put((long) 0xe019, R.drawable.emoji_24);
		mEmojiMap.put((long) 0x1f433, R.drawable.emoji_83);
		mEmojiMap.put((long) 0xe054, R.drawable.emoji_83);
		mEmojiMap.put((long) 0x1f42c, R.drawable.emoji_447);
		mEmojiMap.put((long) 0x1f42c, R.drawable.emoji_447);
		mEmojiMap.put((long) 0x1f490, R.drawable.emoji_268);
		mEmojiMap.put((long) 0xe306, R.drawable.emoji_268);
		mEmojiMap.put((long) 0x1f338, R.drawable.emoji_47);
		mEmojiMap.put((long) 0xe030, R.drawable.emoji_47);
		mEmojiMap.put((long) 0x1f337, R.drawable.emoji_266);
		mEmojiMap.put((long) 0xe304, R.drawable.emoji_266);
		mEmojiMap.put((long) 0x1f340, R.drawable.emoji_105);
		mEmojiMap.put((long) 0xe110, R.drawable.emoji_105);
		mEmojiMap.put((long) 0x1f339, R.drawable.emoji_49);
		mEmojiMap.put((long) 0xe032, R.drawable.emoji_49);
		mEmojiMap.put((long) 0x1f33b, R.drawable.emoji_267);
		mEmojiMap.put((long) 0xe305, R.drawable.emoji_267);
		mEmojiMap.put((long) 0x1f33a, R.drawable.emoji_265);
		mEmojiMap.put((long) 0xe303, R.drawable.emoji_265);
		mEmojiMap.put((long) 0x1f341, R.drawable.emoji_113);
		mEmojiMap.put((long) 0xe118, R.drawable.emoji_113);
		mEmojiMap.put((long) 0x1f343, R.drawable.emoji_410);
		mEmojiMap.put((long) 0xe447, R.drawable.emoji_410);
		mEmojiMap.put((long) 0x1f342, R.drawable.emoji_114);
		mEmojiMap.put((long) 0xe119, R.drawable.emoji_114);
		mEmojiMap.put((long) 0x1f334, R.drawable.emoji_269);
		mEmojiMap.put((long) 0xe307, R.drawable.emoji_269);
		mEmojiMap.put((long) 0x1f335, R.drawable.emoji_270);
		mEmojiMap.put((long) 0xe308, R.drawable.emoji_270);
		mEmojiMap.put((long) 0x1f33e, R.drawable.emoji_407);
		mEmojiMap.put((long) 0xe444, R.drawable.emoji_407);
		// Keys written in decimal here are larger than 0x10FFFF (1,114,111), the highest value a
		// single code point can have. translateEmoji can therefore only reach them through the
		// two-code-point formula, never through the single-code-point lookup.
		mEmojiMap.put((long) 51388643, R.drawable.emoji_207);
		mEmojiMap.put((long) 0xe21c, R.drawable.emoji_207);
		mEmojiMap.put((long) 52437219, R.drawable.emoji_208);
		mEmojiMap.put((long) 0xe21d, R.drawable.emoji_208);
		mEmojiMap.put((long) 53485795, R.drawable.emoji_209);
		mEmojiMap.put((long) 0xe21e, R.drawable.emoji_209);
		mEmojiMap.put((long) 54534371, R.drawable.emoji_210);
		mEmojiMap.put((long) 0xe21f, R.drawable.emoji_210);
		mEmojiMap.put((long) 55582947, R.drawable.emoji_211);
		mEmojiMap.put((long) 0xe220, R.drawable.emoji_211);
		mEmojiMap.put((long) 56631523, R.drawable.emoji_212);
		mEmojiMap.put((long) 0xe221, R.drawable.emoji_212);
		mEmojiMap.put((long) 57680099, R.drawable.emoji_213);
		mEmojiMap.put((long) 0xe222, R.drawable.emoji_213);
		mEmojiMap.put((long) 58728675, R.drawable.emoji_214);
		mEmojiMap.put((long) 0xe223, R.drawable.emoji_214);
		mEmojiMap.put((long) 59777251, R.drawable.emoji_215);
		mEmojiMap.put((long) 0xe224, R.drawable.emoji_215);
		mEmojiMap.put((long) 50340067, R.drawable.emoji_216);
		mEmojiMap.put((long) 0xe225, R.drawable.emoji_216);
		mEmojiMap.put((long) 36708579, R.drawable.emoji_195);
		mEmojiMap.put((long) 0xe210, R.drawable.emoji_195);
		mEmojiMap.put((long) 0x2b06, R.drawable.emoji_229);
		mEmojiMap.put((long) 0xe232, R.drawable.emoji_229);
		mEmojiMap.put((long) 0x2b07, R.drawable.emoji_230);
		mEmojiMap.put((long) 0xe233, R.drawable.emoji_230);
		mEmojiMap.put((long) 0x2b05, R.drawable.emoji_232);
		mEmojiMap.put((long) 0xe235, R.drawable.emoji_232);
		mEmojiMap.put((long) 0x27a1, R.drawable.emoji_231);
		mEmojiMap.put((long) 0xe234, R.drawable.emoji_231);
		mEmojiMap.put((long) 0x2197, R.drawable.emoji_233);
		mEmojiMap.put((long) 0xe236, R.drawable.emoji_233);
		mEmojiMap.put((long) 0x2196, R.drawable.emoji_234);
		mEmojiMap.put((long) 0xe237, R.drawable.emoji_234);
		mEmojiMap.put((long) 0x2198, R.drawable.emoji_235);
		mEmojiMap.put((long) 0xe238, R.drawable.emoji_235);
		mEmojiMap.put((long) 0x2199, R.drawable.emoji_236);
		mEmojiMap.put((long) 0xe239, R.drawable.emoji_236);
		mEmojiMap.put((long) 0x25c0, R.drawable.emoji_238);
		mEmojiMap.put((long) 0xe23b, R.drawable.emoji_238);
		mEmojiMap.put((long) 0x25b6, R.drawable.emoji_237);
		mEmojiMap.put((long) 0xe23a, R.drawable.emoji_237);
		mEmojiMap.put((long) 0x23ea, R.drawable.emoji_240);
		mEmojiMap.put((long) 0xe23d, R.drawable.emoji_240);
		mEmojiMap.put((long) 0x23e9, R.drawable.emoji_239);
		mEmojiMap.put((long) 0xe23c, R.drawable.emoji_239);
		mEmojiMap.put((long) 0x1f197, R.drawable.emoji_256);
		mEmojiMap.put((long) 0xe24d, R.drawable.emoji_256);
		mEmojiMap.put((long) 0x1f195, R.drawable.emoji_197);
		mEmojiMap.put((long) 0xe212, R.drawable.emoji_197);
		mEmojiMap.put((long) 0x1f51d, R.drawable.emoji_255);
		mEmojiMap.put((long) 0xe24c, R.drawable.emoji_255);
		mEmojiMap.put((long) 0x1f199, R.drawable.emoji_198);
		mEmojiMap.put((long) 0xe213, R.drawable.emoji_198);
		mEmojiMap.put((long) 0x1f192, R.drawable.emoji_199);
		mEmojiMap.put((long) 0xe214, R.drawable.emoji_199);
		mEmojiMap.put((long) 0x1f3a6, R.drawable.emoji_422);
		mEmojiMap.put((long) 0xe507, R.drawable.emoji_422);
		mEmojiMap.put((long) 0x1f201, R.drawable.emoji_182);
		mEmojiMap.put((long) 0xe203, R.drawable.emoji_182);
		mEmojiMap.put((long) 0x1f4f6, R.drawable.emoji_190);
		mEmojiMap.put((long) 0xe20b, R.drawable.emoji_190);
		mEmojiMap.put((long) 0x1f235, R.drawable.emoji_221);
		mEmojiMap.put((long) 0xe22a, R.drawable.emoji_221);
		mEmojiMap.put((long) 0x1f233, R.drawable.emoji_222);
		mEmojiMap.put((long) 0xe22b, R.drawable.emoji_222);
		mEmojiMap.put((long) 0x1f250, R.drawable.emoji_217);
		mEmojiMap.put((long) 0xe226, R.drawable.emoji_217);
		mEmojiMap.put((long) 0x1f239, R.drawable.emoji_218);
		mEmojiMap.put((long) 0xe227, R.drawable.emoji_218);
		mEmojiMap.put((long) 0x1f22f, R.drawable.emoji_223);
		mEmojiMap.put((long) 0xe22c, R.drawable.emoji_223);
		mEmojiMap.put((long) 0x1f23a, R.drawable.emoji_224);
		mEmojiMap.put((long) 0xe22d, R.drawable.emoji_224);
		mEmojiMap.put((long) 0x1f236, R.drawable.emoji_200);
		mEmojiMap.put((long) 0xe215, R.drawable.emoji_200);
		mEmojiMap.put((long) 0x1f21a, R.drawable.emoji_201);
		mEmojiMap.put((long) 0xe216, R.drawable.emoji_201);
		mEmojiMap.put((long) 0x1f237, R.drawable.emoji_202);
		mEmojiMap.put((long) 0xe217, R.drawable.emoji_202);
		mEmojiMap.put((long) 0x1f238, R.drawable.emoji_203);
		mEmojiMap.put((long) 0xe218, R.drawable.emoji_203);
		mEmojiMap.put((long) 0x1f202, R.drawable.emoji_219);
		mEmojiMap.put((long) 0xe228, R.drawable.emoji_219);
		mEmojiMap.put((long) 0x1f6bb, R.drawable.emoji_170);
		mEmojiMap.put((long) 0xe151, R.drawable.emoji_170);
		mEmojiMap.put((long) 0x1f6b9, R.drawable.emoji_145);
		mEmojiMap.put((long) 0xe138, R.drawable.emoji_145);
		mEmojiMap.put((long) 0x1f6ba, R.drawable.emoji_146);
		mEmojiMap.put((long) 0xe139, R.drawable.emoji_146);
		mEmojiMap.put((long) 0x1f6bc, R.drawable.emoji_147);
		mEmojiMap.put((long) 0xe13a, R.drawable.emoji_147);
		mEmojiMap.put((long) 0x1f6ad, R.drawable.emoji_187);
		mEmojiMap.put((long) 0xe208, R.drawable.emoji_187);
		mEmojiMap.put((long) 0x1f17f, R.drawable.emoji_168);
		mEmojiMap.put((long) 0xe14f, R.drawable.emoji_168);
		mEmojiMap.put((long) 0x267f, R.drawable.emoji_189);
		mEmojiMap.put((long) 0xe20a, R.drawable.emoji_189);
		mEmojiMap.put((long) 0x1f687, R.drawable.emoji_391);
		mEmojiMap.put((long) 0xe434, R.drawable.emoji_391);
		mEmojiMap.put((long) 0x1f6be, R.drawable.emoji_271);
		mEmojiMap.put((long) 0xe309, R.drawable.emoji_271);
		mEmojiMap.put((long) 0x3299, R.drawable.emoji_283);
		mEmojiMap.put((long) 0xe315, R.drawable.emoji_283);
		mEmojiMap.put((long) 0x1f51e, R.drawable.emoji_186);
		mEmojiMap.put((long) 0xe207, R.drawable.emoji_186);
		mEmojiMap.put((long) 0x1f194, R.drawable.emoji_220);
		mEmojiMap.put((long) 0xe229, R.drawable.emoji_220);
		mEmojiMap.put((long) 0x2733, R.drawable.emoji_185);
		mEmojiMap.put((long) 0xe206, R.drawable.emoji_185);
		mEmojiMap.put((long) 0x2734, R.drawable.emoji_184);
		mEmojiMap.put((long) 0xe205, R.drawable.emoji_184);
		mEmojiMap.put((long) 0x1f49f, R.drawable.emoji_183);
		mEmojiMap.put((long) 0xe204, R.drawable.emoji_183);
		mEmojiMap.put((long) 0x1f19a, R.drawable.emoji_135);
		mEmojiMap.put((long) 0xe12e, R.drawable.emoji_135);
		mEmojiMap.put((long) 0x1f4f3, R.drawable.emoji_259);
		mEmojiMap.put((long) 0xe250, R.drawable.emoji_259);
		mEmojiMap.put((long) 0x1f4f4, R.drawable.emoji_260);
		mEmojiMap.put((long) 0xe251, R.drawable.emoji_260);
		mEmojiMap.put((long) 0x1f4b9, R.drawable.emoji_163);
		mEmojiMap.put((long) 0xe14a, R.drawable.emoji_163);
		mEmojiMap.put((long) 0x1f4b1, R.drawable.emoji_162);
		mEmojiMap.put((long) 0xe149, R.drawable.emoji_162);
		mEmojiMap.put((long) 0x2648, R.drawable.emoji_242);
		mEmojiMap.put((long) 0xe23f, R.drawable.emoji_242);
		mEmojiMap.put((long) 0x2649, R.drawable.emoji_243);
		mEmojiMap.put((long) 0xe240, R.drawable.emoji_243);
		mEmojiMap.put((long) 0x264a, R.drawable.emoji_244);
		mEmojiMap.put((long) 0xe241, R.drawable.emoji_244);
		mEmojiMap.put((long) 0x264b, R.drawable.emoji_245);
		mEmojiMap.put((long) 0xe242, R.drawable.emoji_245);
		mEmojiMap.put((long) 0x264c, R.drawable.emoji_246);
		mEmojiMap.put((long) 0xe243, R.drawable.emoji_246);
		mEmojiMap.put((long) 0x264d, R.drawable.emoji_247);
		mEmojiMap.put((long) 0xe244, R.drawable.emoji_247);
		mEmojiMap.put((long) 0x264e, R.drawable.emoji_248);
		mEmojiMap.put((long) 0xe245, R.drawable.emoji_248);
		mEmojiMap.put((long) 0x264f, R.drawable.emoji_249);
		mEmojiMap.put((long) 0xe246, R.drawable.emoji_249);
		mEmojiMap.put((long) 0x2650, R.drawable.emoji_250);
		mEmojiMap.put((long) 0xe247, R.drawable.emoji_250);
		mEmojiMap.put((long) 0x2651, R.drawable.emoji_251);
		mEmojiMap.put((long) 0xe248, R.drawable.emoji_251);
		mEmojiMap.put((long) 0x2652, R.drawable.emoji_252);
		mEmojiMap.put((long) 0xe249, R.drawable.emoji_252);
		mEmojiMap.put((long) 0x2653, R.drawable.emoji_253);
		mEmojiMap.put((long) 0xe24a, R.drawable.emoji_253);
		mEmojiMap.put((long) 0x26ce, R.drawable.emoji_254);
		mEmojiMap.put((long) 0xe24b, R.drawable.emoji_254);
		mEmojiMap.put((long) 0x1f52f, R.drawable.emoji_241);
		mEmojiMap.put((long) 0xe23e, R.drawable.emoji_241);
		mEmojiMap.put((long) 0x1f170, R.drawable.emoji_465);
		mEmojiMap.put((long) 0xe532, R.drawable.emoji_465);
		mEmojiMap.put((long) 0x1f171, R.drawable.emoji_466);
		mEmojiMap.put((long) 0xe533, R.drawable.emoji_466);
		mEmojiMap.put((long) 0x1f18e, R.drawable.emoji_467);
		mEmojiMap.put((long) 0xe534, R.drawable.emoji_467);
		mEmojiMap.put((long) 0x1f17e, R.drawable.emoji_468);
		mEmojiMap.put((long) 0xe535, R.drawable.emoji_468);
		mEmojiMap.put((long) 0x1f532, R.drawable.emoji_205);
		mEmojiMap.put((long) 0xe21a, R.drawable.emoji_205);
		mEmojiMap.put((long) 0x1f534, R.drawable.emoji_204);
		mEmojiMap.put((long) 0xe219, R.drawable.emoji_204);
		mEmojiMap.put((long) 0x1f533, R.drawable.emoji_206);
		mEmojiMap.put((long) 0xe21b, R.drawable.emoji_206);
		mEmojiMap.put((long) 0x1f55b, R.drawable.emoji_46);
		mEmojiMap.put((long) 0xe02f, R.drawable.emoji_46);
		mEmojiMap.put((long) 0x1f550, R.drawable.emoji_35);
		mEmojiMap.put((long) 0xe024, R.drawable.emoji_35);
		mEmojiMap.put((long) 0x1f551, R.drawable.emoji_36);
		mEmojiMap.put((long) 0xe025, R.drawable.emoji_36);
		mEmojiMap.put((long) 0x1f552, R.drawable.emoji_37);
		mEmojiMap.put((long) 0xe026, R.drawable.emoji_37);
		mEmojiMap.put((long) 0x1f553, R.drawable.emoji_38);
		mEmojiMap.put((long) 0xe027, R.drawable.emoji_38);
		mEmojiMap.put((long) 0x1f554, R.drawable.emoji_39);
		mEmojiMap.put((long) 0xe028, R.drawable.emoji_39);
		mEmojiMap.put((long) 0x1f555, R.drawable.emoji_40);
		mEmojiMap.put((long) 0xe029, R.drawable.emoji_40);
		mEmojiMap.put((long) 0x1f556, R.drawable.emoji_41);
		mEmojiMap.put((long) 0xe02a, R.drawable.emoji_41);
		mEmojiMap.put((long) 0x1f557, R.drawable.emoji_42);
		mEmojiMap.put((long) 0xe02b, R.drawable.emoji_42);
		mEmojiMap.put((long) 0x1f558, R.drawable.emoji_43);
		mEmojiMap.put((long) 0xe02c, R.drawable.emoji_43);
		mEmojiMap.put((long) 0x1f559, R.drawable.emoji_44);
		mEmojiMap.put((long) 0xe02d, R.drawable.emoji_44);
		mEmojiMap.put((long) 0x1f55a, R.drawable.emoji_45);
		mEmojiMap.put((long) 0xe02e, R.drawable.emoji_45);
		mEmojiMap.put((long) 0x2b55, R.drawable.emoji_312);
		mEmojiMap.put((long) 0xe332, R.drawable.emoji_312);
		mEmojiMap.put((long) 0x274c, R.drawable.emoji_313);
		mEmojiMap.put((long) 0xe333, R.drawable.emoji_313);
		mEmojiMap.put((long) 0x00a9, R.drawable.emoji_257);
		mEmojiMap.put((long) 0xe24e, R.drawable.emoji_257);
		mEmojiMap.put((long) 0x00ae, R.drawable.emoji_258);
		mEmojiMap.put((long) 0xe24f, R.drawable.emoji_258);
		mEmojiMap.put((long) 0x2122, R.drawable.emoji_470);
		mEmojiMap.put((long) 0xe537, R.drawable.emoji_470);
		mEmojiMap.put((long) 0x1f3e0, R.drawable.emoji_53);
		mEmojiMap.put((long) 0xe036, R.drawable.emoji_53);
		mEmojiMap.put((long) 0x1f3eb, R.drawable.emoji_176);
		mEmojiMap.put((long) 0xe157, R.drawable.emoji_176);
		mEmojiMap.put((long) 0x1f3e2, R.drawable.emoji_55);
		mEmojiMap.put((long) 0xe038, R.drawable.emoji_55);
		mEmojiMap.put((long) 0x1f3e3, R.drawable.emoji_172);
		mEmojiMap.put((long) 0xe153, R.drawable.emoji_172);
		mEmojiMap.put((long) 0x1f3e5, R.drawable.emoji_174);
		mEmojiMap.put((long) 0xe155, R.drawable.emoji_174);
		mEmojiMap.put((long) 0x1f3e6, R.drawable.emoji_166);
		mEmojiMap.put((long) 0xe14d, R.drawable.emoji_166);
		mEmojiMap.put((long) 0x1f3ea, R.drawable.emoji_175);
		mEmojiMap.put((long) 0xe156, R.drawable.emoji_175);
		mEmojiMap.put((long) 0x1f3e9, R.drawable.emoji_416);
		mEmojiMap.put((long) 0xe501, R.drawable.emoji_416);
		mEmojiMap.put((long) 0x1f3e8, R.drawable.emoji_177);
		mEmojiMap.put((long) 0xe158, R.drawable.emoji_177);
		mEmojiMap.put((long) 0x1f492, R.drawable.emoji_400);
		mEmojiMap.put((long) 0xe43d, R.drawable.emoji_400);
		mEmojiMap.put((long) 0x26ea, R.drawable.emoji_54);
		mEmojiMap.put((long) 0xe037, R.drawable.emoji_54);
		mEmojiMap.put((long) 0x1f3ec, R.drawable.emoji_419);
		mEmojiMap.put((long) 0xe504, R.drawable.emoji_419);
		mEmojiMap.put((long) 0x1f307, R.drawable.emoji_413);
		mEmojiMap.put((long) 0xe44a, R.drawable.emoji_413);
		mEmojiMap.put((long) 0x1f306, R.drawable.emoji_159);
		mEmojiMap.put((long) 0xe146, R.drawable.emoji_159);
		mEmojiMap.put((long) 0x1f3e7, R.drawable.emoji_173);
		mEmojiMap.put((long) 0xe154, R.drawable.emoji_173);
		mEmojiMap.put((long) 0x1f3ef, R.drawable.emoji_420);
		mEmojiMap.put((long) 0xe505, R.drawable.emoji_420);
		mEmojiMap.put((long) 0x1f3f0, R.drawable.emoji_421);
		mEmojiMap.put((long) 0xe506, R.drawable.emoji_421);
		mEmojiMap.put((long) 0x26fa, R.drawable.emoji_123);
		mEmojiMap.put((long) 0xe122, R.drawable.emoji_123);
		mEmojiMap.put((long) 0x1f3ed, R.drawable.emoji_423);
		mEmojiMap.put((long) 0xe508, R.drawable.emoji_423);
		mEmojiMap.put((long) 0x1f5fc, R.drawable.emoji_424);
		mEmojiMap.put((long) 0xe509, R.drawable.emoji_424);
		mEmojiMap.put((long) 0x1f5fb, R.drawable.emoji_58);
		mEmojiMap.put((long) 0xe03b, R.drawable.emoji_58);
		mEmojiMap.put((long) 0x1f304, R.drawable.emoji_76);
		mEmojiMap.put((long) 0xe04d, R.drawable.emoji_76);
		mEmojiMap.put((long) 0x1f305, R.drawable.emoji_412);
		mEmojiMap.put((long) 0xe449, R.drawable.emoji_412);
		mEmojiMap.put((long) 0x1f303, R.drawable.emoji_414);
		mEmojiMap.put((long) 0xe44b, R.drawable.emoji_414);
		mEmojiMap.put((long) 0x1f5fd, R.drawable.emoji_444);
		mEmojiMap.put((long) 0xe51d, R.drawable.emoji_444);
		mEmojiMap.put((long) 0x1f308, R.drawable.emoji_415);
		mEmojiMap.put((long) 0xe44c, R.drawable.emoji_415);
		mEmojiMap.put((long) 0x1f3a1, R.drawable.emoji_125);
		mEmojiMap.put((long) 0xe124, R.drawable.emoji_125);
		mEmojiMap.put((long) 0x26f2, R.drawable.emoji_122);
		mEmojiMap.put((long) 0xe121, R.drawable.emoji_122);
		mEmojiMap.put((long) 0x1f3a2, R.drawable.emoji_390);
		mEmojiMap.put((long) 0xe433, R.drawable.emoji_390);
		mEmojiMap.put((long) 0x1f6a2, R.drawable.emoji_181);
		mEmojiMap.put((long) 0xe202, R.drawable.emoji_181);
		mEmojiMap.put((long) 0x1f6a4, R.drawable.emoji_142);
		mEmojiMap.put((long) 0xe135, R.drawable.emoji_142);
		mEmojiMap.put((long) 0x26f5, R.drawable.emoji_27);
		mEmojiMap.put((long) 0xe01c, R.drawable.emoji_27);
		mEmojiMap.put((long) 0x2708, R.drawable.emoji_28);
		mEmojiMap.put((long) 0xe01d, R.drawable.emoji_28);
		mEmojiMap.put((long) 0x1F680, R.drawable.emoji_102);
		mEmojiMap.put((long) 0xE10D, R.drawable.emoji_102);
		mEmojiMap.put((long) 0x1F6B2, R.drawable.emoji_143);
		mEmojiMap.put((long) 0xE136, R.drawable.emoji_143);
		mEmojiMap.put((long) 0x1F699, R.drawable.emoji_385);
		mEmojiMap.put((long) 0xE42E, R.drawable.emoji_385);
		mEmojiMap.put((long) 0x1F697, R.drawable.emoji_26);
		mEmojiMap.put((long) 0xE01b, R.drawable.emoji_26);
		mEmojiMap.put((long) 0x1F695, R.drawable.emoji_179);
		mEmojiMap.put((long) 0xE15A, R.drawable.emoji_179);
		mEmojiMap.put((long) 0x1F68C, R.drawable.emoji_29);
		mEmojiMap.put((long) 0xe159, R.drawable.emoji_29);
		mEmojiMap.put((long) 0x1F693, R.drawable.emoji_389);
		mEmojiMap.put((long) 0xe432, R.drawable.emoji_389);
		mEmojiMap.put((long) 0x1f691, R.drawable.emoji_388);
		mEmojiMap.put((long) 0xe431, R.drawable.emoji_388);
		mEmojiMap.put((long) 0x1f692, R.drawable.emoji_387);
		mEmojiMap.put((long) 0xe430, R.drawable.emoji_387);
		mEmojiMap.put((long) 0x1f69a, R.drawable.emoji_386);
		mEmojiMap.put((long) 0xe42f, R.drawable.emoji_386);
		mEmojiMap.put((long) 0x1F683, R.drawable.emoji_178);
		mEmojiMap.put((long) 0xE01e, R.drawable.emoji_178);
		mEmojiMap.put((long) 0x1F689, R.drawable.emoji_56);
		mEmojiMap.put((long) 0xE039, R.drawable.emoji_56);
		mEmojiMap.put((long) 0x1f684, R.drawable.emoji_392);
		mEmojiMap.put((long) 0xe435, R.drawable.emoji_392);
		mEmojiMap.put((long) 0x1f685, R.drawable.emoji_30);
		mEmojiMap.put((long) 0xe01f, R.drawable.emoji_30);
		mEmojiMap.put((long) 0x1F3AB, R.drawable.emoji_126);
		mEmojiMap.put((long) 0xE125, R.drawable.emoji_126);
		mEmojiMap.put((long) 0x26FD, R.drawable.emoji_57);
		mEmojiMap.put((long) 0xE03a, R.drawable.emoji_57);
		mEmojiMap.put((long) 0x1F6A5, R.drawable.emoji_167);
		mEmojiMap.put((long) 0xE14E, R.drawable.emoji_167);
		mEmojiMap.put((long) 0x26a0, R.drawable.emoji_261);
		mEmojiMap.put((long) 0xe252, R.drawable.emoji_261);
		mEmojiMap.put((long) 0x1F6A7, R.drawable.emoji_144);
		mEmojiMap.put((long) 0xe137, R.drawable.emoji_144);
		mEmojiMap.put((long) 0x1F530, R.drawable.emoji_188);
		mEmojiMap.put((long) 0xe209, R.drawable.emoji_188);
		mEmojiMap.put((long) 0x1F3B0, R.drawable.emoji_338);
		mEmojiMap.put((long) 0xe133, R.drawable.emoji_338);
		mEmojiMap.put((long) 0x1F68F, R.drawable.emoji_169);
		mEmojiMap.put((long) 0xe150, R.drawable.emoji_169);
		mEmojiMap.put((long) 0x1F488, R.drawable.emoji_294);
		mEmojiMap.put((long) 0xe320, R.drawable.emoji_294);
		mEmojiMap.put((long) 0x2668, R.drawable.emoji_124);
		mEmojiMap.put((long) 0xe123, R.drawable.emoji_124);
		mEmojiMap.put((long) 0x1f3c1, R.drawable.emoji_139);
		mEmojiMap.put((long) 0xe132, R.drawable.emoji_139);
		mEmojiMap.put((long) 0x1f38c, R.drawable.emoji_156);
		mEmojiMap.put((long) 0xe143, R.drawable.emoji_156);
		//Flag emoji; encoded as two codepoints
		mEmojiMap.put((long) 133663158773l, R.drawable.emoji_426);
		mEmojiMap.put((long) 0xe50b, R.drawable.emoji_426);
		mEmojiMap.put((long) 133664207351l, R.drawable.emoji_435);
		mEmojiMap.put((long) 0xe514, R.drawable.emoji_435);
		mEmojiMap.put((long) 133655818739l, R.drawable.emoji_434);
		mEmojiMap.put((long) 0xe513, R.drawable.emoji_434);
		mEmojiMap.put((long) 133674693112l, R.drawable.emoji_427);
		mEmojiMap.put((long) 0xe50c, R.drawable.emoji_427);
		mEmojiMap.put((long) 133658964471l, R.drawable.emoji_428);
		mEmojiMap.put((long) 0xe50d, R.drawable.emoji_428);
		mEmojiMap.put((long) 133657915896l, R.drawable.emoji_431);
		mEmojiMap.put((long) 0xe511, R.drawable.emoji_431);
		mEmojiMap.put((long) 133662110201l, R.drawable.emoji_430);
		mEmojiMap.put((long) 0xe50f, R.drawable.emoji_430);
		mEmojiMap.put((long) 133671547386l, R.drawable.emoji_432);
		mEmojiMap.put((long) 0xe512, R.drawable.emoji_432);
		mEmojiMap.put((long) 133660013031l, R.drawable.emoji_433);
		mEmojiMap.put((long) 0xe510, R.drawable.emoji_433);
		mEmojiMap.put((long) 133656867306l, R.drawable.emoji_429);
		mEmojiMap.put((long) 0xe50e, R.drawable.emoji_429);
	}
	
	/**
	 * Creates the instance when the field is still null and returns the stored object on every
	 * call that finds it set. After that, the maps are not rebuilt. Callers need no Context,
	 * because the tables hold only strings, numbers and resource ids.
	 */
	public static EmoticonUtil getInstance() {
		if (instance == null) {
			synchronized (EmoticonUtil.class) {
				// The constructor runs inside the lock on the class object and builds every table
				// before the reference is stored.
				instance = new EmoticonUtil();
			}
		}
		return instance;
	}
	
	/**
	 * unicode编码转换成对应emoji表情
	 */
	public void translateEmoji(String msg, Context mContext, int width, Editable content){
		// Holds how many chars the current step consumed. It is reset by every loop pass before
		// the increment uses it, so its starting value of 0 is never added to offset.
		int length = 0;
		// offset always lands on the start of a code point, because it only grows by the char
		// counts of the code points just read. One pass can consume one, two, three or four chars.
		// An empty msg skips the loop and appends nothing, and a null msg throws
		// NullPointerException at msg.length().
		for (int offset = 0; offset < msg.length(); offset += length) {
			// codePointAt joins a high and low surrogate into one supplementary code point. An
			// unpaired surrogate is returned as its own char value, so charCount gives 1 and the
			// loop still advances.
			int codepoint = msg.codePointAt(offset);
			length = Character.charCount(codepoint); //A code point takes one or two chars

			// Taken before length can grow at the pair match, so charStr always holds only the
			// first code point's chars, even when two code points are consumed.
			String charStr = msg.substring(offset, offset + length);

			// 0 stands for no match; none of the keys put into mEmojiMap is 0.
			long key = 0;
			// A single-code-point entry takes priority. If the first code point is mapped by
			// itself, the pair with the following code point is never tried.
			if(mEmojiMap.containsKey((long)codepoint)){
				key = codepoint;
			}else{
				// The pair lookup is tried only when another char follows. A lone unmatched code
				// point at the very end of msg is appended as plain text.
				if(offset + length < msg.length()){ //If an Emoji is represented by two codepoints, we need to try and parse it out
					int nextCodePoint = msg.codePointAt(offset + length);
					// The first code point is multiplied by 2^20 and the second is added. For 'A'
					// (65) then 'B' (66) the key is 65 * 1048576 + 66 = 68157506, which is not in
					// the map, so nothing changes. The L suffix makes the product a long, so even
					// 0x10FFFF * 1048576 (about 1.17e12) cannot overflow.
					long tempKey = (codepoint * 1048576L) + (nextCodePoint);
					if(mEmojiMap.containsKey(tempKey)){
						key = tempKey;
						// Growing length makes the next pass start after the second code point.
						// Only charStr, the first code point's chars, goes into the span, and the
						// second code point's chars are not appended to content.
						length += Character.charCount(nextCodePoint);
					}
				}
			}

			// Unmatched code points are appended exactly as they appeared in msg, including both
			// halves of a supplementary character, so plain text passes through unchanged.
			if(0 == key){ //If a codepoint is not found: display as string
				content.append(charStr);
			}else{
				// The span covers charStr, so copying the resulting text out of the Editable
				// yields those characters while the view draws the image.
				Spannable ss = new SpannableString(charStr);
				// The resource is decoded again for every emoji occurrence, with no caching. A
				// message with many emoji therefore decodes many full-size bitmaps before scaling.
				Bitmap imagebp = BitmapFactory.decodeResource(mContext.getResources(), mEmojiMap.get(key));
				// width becomes both sides of the image, so every emoji is drawn as a square of
				// width by width pixels whatever the source aspect ratio.
				// Bitmap.createScaledBitmap throws IllegalArgumentException when width is zero or
				// negative.
				int dimensionPixelSize = width;
				// Passing true for filter turns on filtering while scaling, which gives smoother
				// edges when the source and target sizes differ.
				Bitmap scaleImage = Bitmap.createScaledBitmap(imagebp, dimensionPixelSize, dimensionPixelSize, /*filter*/true);
				// ALIGN_BASELINE sits the bottom of the image on the text baseline, not on the
				// line's descent.
				ImageSpan span = new ImageSpan(mContext, scaleImage, ImageSpan.ALIGN_BASELINE);
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the emoji from
				// being absorbed into the image span.
				ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Each piece is appended in order, so content mirrors msg left to right and keeps
				// whatever it already held before the call.
				content.append(ss);
			}
		}
	}
	
	/**
	 * Returns the stored position, or -1 when the string is absent. Callers can test for -1 before
	 * using the result as an array index. The return type is a boxed Integer, but this method
	 * never returns null.
	 */
	public Integer getEmoticonArrayIndex(String key) {
		return mWeiyouEmoticonMap.containsKey(key) ? mWeiyouEmoticonMap.get(key) : -1;
	}
	
	/**
	 * Returns 0..39 for the tokens listed in initializeWeiyouLxhMap and -1 for anything else,
	 * including null, since no null key is put.
	 */
	public Integer getLxhArrayIndex(String key) {
		return mWeiyouLxhMap.containsKey(key) ? mWeiyouLxhMap.get(key) : -1;
	}
	
	/**
	 * Returns 0..14 for the tokens put in initializeWeiyouGifMap, otherwise -1. A token from the
	 * other bracketed table is not found here, because each table is separate.
	 */
	public Integer getGifArrayIndex(String key) {
		return mWeiyouGifMap.containsKey(key) ? mWeiyouGifMap.get(key) : -1;
	}
	
	/**
	 * Converts "1".."6" to 0..5 and answers -1 for every other string, including null and strings
	 * with surrounding spaces.
	 */
	public Integer getDiceArrayIndex(String key) {
		return mWeiyouDiceMap.containsKey(key) ? mWeiyouDiceMap.get(key) : -1;
	}
}
