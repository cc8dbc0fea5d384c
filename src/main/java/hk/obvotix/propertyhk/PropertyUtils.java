/*
 * Keeps two newest-first histories in the default SharedPreferences and maps district codes to
 * Chinese district names. The keyword history uses keys prophis_record0 to 9. The property history
 * uses four parallel key sets (ref, propno, bname, pdetail) numbered 0 to 10. Saving shifts older
 * entries down one slot and writes the new one at slot 0. If the value is already stored, its old
 * slot is closed up instead, so the value moves to the front without a duplicate.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class PropertyUtils {

	/**
	 * Ignores an empty keyword; a null one throws on length().
	 */
	public static void savePropHis(Activity activity, String str_checkTxt) {

		if (str_checkTxt.length() > 0)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

			int unusedKey = -1;

			// Only slots 0 to 8 are scanned, so when all are filled the shift starts at 9 and the
			// value in slot 9 is overwritten.
			for (int i=0; i<9; i++) {
				String key = "prophis_record" + i;
				String preText = settings.getString(key, "");

				if (preText.length() == 0) {
					unusedKey = i;
					break;
				}
			}

			if (unusedKey == -1) unusedKey = 9;

			int keyIdx = -1;

			// check if the keyword already exist
			for (int i=0; i<9; i++) {
				String key = "prophis_record" + i;
				String preText = settings.getString(key, "");

				if (preText.equals(str_checkTxt) == true) {
					keyIdx = i;
					break;
				}
			}

			// A duplicate's slot takes priority, so the shift only closes the gap it leaves. For
			// example, with [A,B,C], saving B gives slot 1, writes 1←A and 0←B, and yields
			// [B,A,C].
			if (keyIdx != -1) unusedKey = keyIdx;


			// update
			SharedPreferences.Editor editor = settings.edit();

			// Reads come from settings, not the editor, and edits take effect only at apply, so
			// each copy uses the old value. For example, [A,B,C,""] plus D writes 3←C, 2←B and
			// 1←A.
			for (int i=unusedKey; i>=1; i--) {
				String prexKey = "prophis_record" + (i-1);
				String preText = settings.getString(prexKey, "");
				String key = "prophis_record" + i;
				editor.putString(key, preText);
			}

			String key = "prophis_record0";
			editor.putString(key, str_checkTxt);
			editor.apply();
		}
	}
	public static void savePropHisItems(Activity activity, String str_checkRef, String str_checkPropNo, String str_checkBName, String str_checkPDetail) {

		// Needs a non-empty reference and building name; the property number and detail may be
		// empty. The non-short-circuit & still calls length() on both strings.
		if ((str_checkRef.length() > 0) & (str_checkBName.length() > 0))
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

			int unusedKey = -1;

			// With slots 0 to 9 scanned and 10 used when all are full, up to eleven entries are
			// kept.
			for (int i=0; i<10; i++) {
				String key = "prophisref_record" + i;
				String preText = settings.getString(key, "");

				if (preText.length() == 0) {
					unusedKey = i;
					break;
				}
			}

			if (unusedKey == -1) unusedKey = 10;

			int keyIdx = -1;

			// check if the keyword already exist
			for (int i=0; i<10; i++) {
				String key = "prophisref_record" + i;
				String preText = settings.getString(key, "");

				if (preText.equals(str_checkRef) == true) {
					keyIdx = i;
					break;
				}
			}

			if (keyIdx != -1) unusedKey = keyIdx;


			// update
			SharedPreferences.Editor editor = settings.edit();

			for (int i=unusedKey; i>=1; i--) {
				String preText;

				String prexKey1 = "prophisref_record" + (i-1);
				preText = settings.getString(prexKey1, "");
				String key1 = "prophisref_record" + i;
				editor.putString(key1, preText);

				String prexKey2 = "prophispropno_record" + (i-1);
				preText = settings.getString(prexKey2, "");
				String key2 = "prophispropno_record" + i;
				editor.putString(key2, preText);

				String prexKey3 = "prophisbname_record" + (i-1);
				preText = settings.getString(prexKey3, "");
				String key3 = "prophisbname_record" + i;
				editor.putString(key3, preText);

				String prexKey4 = "prophispdetail_record" + (i-1);
				preText = settings.getString(prexKey4, "");
				String key4 = "prophispdetail_record" + i;
				editor.putString(key4, preText);

			}

			editor.putString("prophisref_record0", str_checkRef);
			editor.putString("prophispropno_record0", str_checkPropNo);
			editor.putString("prophisbname_record0", str_checkBName);
			editor.putString("prophispdetail_record0", str_checkPDetail);

			editor.apply();
		}
	}

	/**
	 * The map is rebuilt on every call. Keys are case-sensitive, and an unknown or null code
	 * returns null.
	 */
	public static String getDistName(String regionCode) {
		HashMap<String, String> lands = new HashMap<String, String>();

		lands.put("H", "全香港島");
		lands.put("HS", "山頂/南區");
		lands.put("HP", "山頂");
		lands.put("HRB", "淺水灣");
		lands.put("HSL", "赤柱");
		lands.put("HTT", "大潭");
		lands.put("HA", "香港仔");
		lands.put("HWH", "黃竹坑");
		lands.put("HPF", "薄扶林");
		lands.put("HKT", "堅尼地城");
		lands.put("HSY", "西營盤");
		lands.put("HT", "中上環");
		lands.put("HC", "中環");
		lands.put("HSW", "上環");
		lands.put("HW", "西區");
		lands.put("HM", "西半山/中半山/東半山");
		lands.put("HMC", "中半山");
		lands.put("HME", "東半山");
		lands.put("HMA", "中半山/西半山");
		lands.put("HMH", "東半山/跑馬地");
		lands.put("HWB", "灣仔/銅鑼灣");
		lands.put("HHV", "跑馬地");
		lands.put("HWC", "灣仔");
		lands.put("HCB", "銅鑼灣");
		lands.put("HNP", "北角/北角半山/天后");
		lands.put("HNH", "北角半山");
		lands.put("HQB", "鰂魚涌");
		lands.put("HSK", "筲箕灣/西灣河");
		lands.put("HE", "柴灣/小西灣");
		lands.put("HCW", "柴灣");
		lands.put("HSS", "小西灣");
		lands.put("K", "全九龍");
		lands.put("KTS", "尖沙咀");
		lands.put("KY", "油麻地/旺角");
		lands.put("KYM", "油麻地");
		lands.put("KMK", "旺角");
		lands.put("KTK", "大角咀");
		lands.put("KSS", "深水埗");
		lands.put("KCS", "長沙灣");
		lands.put("KLC", "荔枝角/美孚");
		lands.put("KHH", "紅磡");
		lands.put("KTW", "土瓜灣");
		lands.put("KHM", "何文田");
		lands.put("KKL", "九龍塘");
		lands.put("KKC", "九龍城");
		lands.put("KSK", "石硤尾/又一村");
		lands.put("KSP", "新蒲崗");
		lands.put("KW", "黃大仙/橫頭磡");
		lands.put("KWT", "黃大仙");
		lands.put("KWH", "橫頭磡");
		lands.put("KD", "鑽石山/牛池灣");
		lands.put("KDH", "鑽石山");
		lands.put("KNC", "牛池灣");
		lands.put("KKB", "九龍灣");
		lands.put("KA", "啟德站");
		lands.put("KNT", "牛頭角");
		lands.put("KT", "觀塘/藍田/油塘");
		lands.put("KKT", "觀塘");
		lands.put("KLT", "藍田");
		lands.put("N", "全新界");
		lands.put("NE", "全新界東");
		lands.put("NTK", "將軍澳");
		lands.put("NSK", "西貢/清水灣");
		lands.put("NMO", "馬鞍山");
		lands.put("NST", "沙田/大圍/火炭");
		lands.put("NTP", "大埔");
		lands.put("NFL", "粉嶺");
		lands.put("NSS", "上水");
		lands.put("NW", "全新界西");
		lands.put("NKC", "葵涌");
		lands.put("NTW", "荃灣");
		lands.put("NC", "青山公路/深井");
		lands.put("NTM", "屯門");
		lands.put("NTS", "天水圍");
		lands.put("NYL", "元朗/錦田");
		lands.put("NTY", "青衣");
		lands.put("NMW", "馬灣");
		lands.put("NTC", "東涌");
		lands.put("NDB", "愉景灣");
		lands.put("NIS", "離島");

		return lands.get(regionCode);
	}

}
