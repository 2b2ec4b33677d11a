/*
 * Renders method arguments, return values and exceptions as debug lines under the trace tag,
 * turning each value into text through convertToString. convertToString wraps every non-null value
 * as SimpleName{ ... } and hands arrays to the Arrays helpers. A class that declares its own
 * toString is printed with it; otherwise its declared fields are walked through extractObject and
 * extractField, which call back into convertToString one level deeper. The level counter is the
 * only guard against cycles: once it reaches MAX_LEVEL the value's own toString is used instead of
 * further expansion.
 */
package jp.co.renriza.apcc4m.sdk.log;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import jp.co.renriza.apcc4m.sdk.common.ConfigConst;

/**
 * 任意のオブジェクト・配列の内容をLogcatに出力するユーティリティクラス<br>
 */
public class TraceLogger {
	/**
	 * トレース用タグ名
	 */
	private static final String TAG_TRACE = "APCC4M TRACE";
	
	/**
	 * 最大解析階層数(要素の解析はこの数を超えたら実施しない)
	 */
	private static final int MAX_LEVEL = 2;
	
	/**
	 * null文字列
	 */
	private static final String NULL = "null";
	
	/**
	 * カンマ文字列
	 */
	private static final String COMMA = ", ";
	
	/**
	 * 内容取得エラーをLogcatに出力する際のエラーメッセージ
	 */
	private static final String MESSAGE_EXTRACT_FAILED = "Object extract failed.";
	
	/**
	 * メソッドの引数情報をLogcatに出力<br>
	 * @param className メソッド所属クラスの名前<br>
	 * @param methodName メソッド名<br>
	 * @param params 引数情報が格納された配列<br>
	 */
	public void inputTrace(final String className, final String methodName,
			final Object[] params) {
		// Each argument is followed by a separator and the trailing one is stripped below; an
		// empty params array leaves the buffer empty, so the length test fails and the null
		// reference is concatenated, giving for example Foo.bar(null).
		StringBuffer paramsTmp = new StringBuffer();
		for(Object param : params) {
			// Each argument starts a fresh expansion at level 0, so arguments do not share the
			// depth budget.
			paramsTmp.append(convertToString(param, /*level*/0));
			paramsTmp.append(TraceLogger.COMMA);
		}
		Log.d(TAG_TRACE, className + "." + methodName + "("
				+ (paramsTmp.length() > COMMA.length() ? paramsTmp.substring(0, paramsTmp.length() - COMMA.length()) : null) + ")");
	}
	
	/**
	 * メソッドの戻り値をLogcatに出力<br>
	 * @param className メソッド所属クラスの名前<br>
	 * @param methodName メソッド名<br>
	 * @param result 戻り値が格納されたオブジェクト(配列に対応)<br>
	 */
	public void outputTrace(final String className, final String methodName,
			final Object result) {
		// The return value goes through the same conversion, so a null result prints as return :
		// null and an array result is expanded.
		Log.d(TAG_TRACE, className + "." + methodName + " return : " + convertToString(result, /*level*/0));
	}
	
	/**
	 * 例外オブジェクトの情報をLogcatに出力<br>
	 * @param className メソッド所属クラスの名前<br>
	 * @param methodName メソッド名<br>
	 * @param e 例外オブジェクト<br>
	 */
	public void exceptionTrace(final String className, final String methodName,
			final Throwable e) {
		// The throwable is passed to Log.d so its stack trace is written together with the
		// Class.method label.
		Log.d(TAG_TRACE, className + "." + methodName, e);
	}
	
	/**
	 * 引数のオブジェクトの内容を再帰的にStringBufferに保持する<br>
	 * オブジェクトの中に同じクラスが入れ子で複数定義されている場合で読み込むと無限ループに突入するため、解析階層数の上限を設けている。<br>
	 * @param object 解析対象のオブジェクト<br>
	 * @param level 解析階層を指す数値(初期値0。再帰処理時に+1する)<br>
	 * @return 解析結果が格納されたString<br>
	 */
	public String convertToString(final Object object, int level) {
        // 対象のオブジェクトがnullの場合はnullを返す
        if (object == null) {
            return NULL;
        }
        
        Class<?> objectClass = object.getClass();
        StringBuffer buff = new StringBuffer();
        
        // 解析開始(クラス名表記)
        buff.append(objectClass.getSimpleName());
        buff.append("{ ");
        
        // 読み込み可能な階層に収まっている場合
        if (level < MAX_LEVEL) {
        	// The level is raised before any recursion, so fields are converted one level deeper:
        	// object A at level 0 lists its fields, a field value B is converted at level 1 and
        	// lists its own fields, and B's field values are converted at level 2, where only
        	// their toString is used.
        	level++;
        	
        	// Primitive arrays go through convertPrimitiveArrayToString and object arrays through
        	// Arrays.deepToString, so array elements are printed with their own toString (nested
        	// arrays opened) rather than by field extraction.
        	if (objectClass.isPrimitive()) {
        		//基本データ型の場合、直接StringBufferに格納
                buff.append(object);
            } else if (objectClass.isArray()) {
            	//配列の場合、開いて解析
            	if (objectClass.getComponentType().isPrimitive()) {
            		//プリミティブ型配列の場合
            		buff.append(convertPrimitiveArrayToString(object));
            	} else {
            		//クラス型配列の場合
            		buff.append(Arrays.deepToString((Object[]) object));
            	}
            } else if (hasToString(object.getClass())) {
            	//定義されたtoString()が存在する場合
            	buff.append(object.toString());
            } else {
            	//toString()メソッドが未定義の場合、変数を解析
            	extractObject(object, buff, level);
            }
        } else {
        	//読み込み不可能な階層の場合
            buff.append(object.toString());
        }
        
        // The closing brace is added on every non-null path, including the level-limit one, so
        // each opening brace written above is matched.
        buff.append(" }");
        return buff.toString();
    }
	
	/**
	 * 与えられたクラスの変数を再帰的に解析し、変数名・値の形式でStringBufferに格納する<br>
	 * @param object 解析するオブジェクト
	 * @param buff 結果を保持するためのStringBuffer
	 * @param level 解析順位・階層
	 */
	private void extractObject(Object object, StringBuffer buff, int level) {
    	// getDeclaredFields yields only fields declared on the runtime class itself, static ones
    	// included and inherited ones excluded; each is written as name : value followed by a
    	// separator.
    	for (Field field : object.getClass().getDeclaredFields()) {
    		if (field.isSynthetic()) {
    			// コンパイラが生成した合成フィールドは読み飛ばす
    			continue;
    		}
    		
    		buff.append(field.getName());
    		buff.append(" : ");
    		extractField(object, field, buff, level);
    		buff.append(COMMA);
        }
    	
    	//末尾に「, 」が格納されていた場合はカット
    	if (buff.lastIndexOf(COMMA) == buff.length() - COMMA.length()) {
    		buff.delete(buff.length() - COMMA.length(), buff.length());
    	}
	}
	
	/**
	 * 変数の解析実施
	 * フィールドの値を取得し、再帰処理で解析する
	 * @param object 解析するオブジェクト
	 * @param field 解析フィールド
	 * @param buff 解析結果を格納するStringBuffer
	 * @param level 解析順位・階層
	 */
	private void extractField(Object object, Field field, StringBuffer buff, int level){
		try {
			// setAccessible lets private fields be read; an access or argument failure is logged
			// under the SDK tag and the failure message stands in for that value, so the remaining
			// fields are still listed.
			field.setAccessible(true);
			Object obj = field.get(object);
			buff.append(convertToString(obj, level));
		} catch (IllegalAccessException e) {
			Log.e(ConfigConst.APCC_SDK_TAG, MESSAGE_EXTRACT_FAILED, e);
			buff.append(MESSAGE_EXTRACT_FAILED);
		} catch (IllegalArgumentException e) {
			Log.e(ConfigConst.APCC_SDK_TAG, MESSAGE_EXTRACT_FAILED, e);
			buff.append(MESSAGE_EXTRACT_FAILED);
		}
	}
	
	/**
	 * プリミティブ型配列をString変換
	 * @param object 解析対象オブジェクト
	 * @return 解析対象のString
	 */
	private String convertPrimitiveArrayToString(Object object) {
		// Each primitive component type needs its own Arrays.toString overload, so the array is
		// cast to the matching type, e.g. an int[] holding 1 and 2 becomes [1, 2].
		Class<?> arrayClass = object.getClass().getComponentType();
		if (arrayClass == boolean.class) {
			return Arrays.toString((boolean[]) object);
		} else if (arrayClass == byte.class) {
			return Arrays.toString((byte[]) object);
		} else if (arrayClass == char.class) {
			return Arrays.toString((char[]) object);
		} else if (arrayClass == double.class) {
			return Arrays.toString((double[]) object);
		} else if (arrayClass == float.class) {
			return Arrays.toString((float[]) object);
		} else if (arrayClass == int.class) {
			return Arrays.toString((int[]) object);
		} else if (arrayClass == long.class) {
			return Arrays.toString((long[]) object);
		} else if (arrayClass == short.class) {
			return Arrays.toString((short[]) object);
		}
		
		return null;
	}
	
	/**
	 * toString()メソッドの存在確認
	 * @param objectClass 確認対象 Class
	 * @return true:toString()が存在する false:toString()が未定義
	 */
	private boolean hasToString(Class<?> objectClass) {
		// Only methods declared directly on this class are searched, so a toString inherited from
		// a superclass does not count and such an object has its own fields extracted instead; any
		// method named toString matches, whatever its parameters.
		Method[] methods = objectClass.getDeclaredMethods();
		for (Method method : methods) {
			if ("toString".equals(method.getName())) {
				return true;
			}
		}
		return false;
	}
}
