/*
 * Parses one command string into a unit path, an optional method name and literal arguments, then
 * runs it against the unit found in the registry. The constructor splits off the argument list and
 * method name and converts each argument into a value. run then forwards to a proxy's target or a
 * link, calls doAction when no method was given, or picks a public method by name, argument count
 * and type fit: first on the unit, then on its detail bean, and finally a generic invoke function.
 * findMethod leaves the chosen converted arguments in params, which run passes to invoke right
 * after.
 */
package jp.brisarex.jpcommand;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.brisarex.JpDetailBean;
import jp.brisarex.ProxyUnit;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.jplink.jplink;
import jp.brisarex.sandbox.SandBox;

/**
 * Jpコマンド。
 * jp.ユニット{.ユニット}[.メソッド(引数,...)][;] の形式を読み、実行する。
 * 引数は '文字列'、数値、true、false、null。
 */
public class JpCommand
{
	//型に合わない引数
	private static final Object NO_MATCH = new Object();

	private JpPath path;
	/**
	 * Stays null when the command has no parentheses; run treats that as a call to doAction.
	 */
	private String strMethod = null;
	/**
	 * Raw text between the outer parentheses, kept so the call can be re-sent to a proxy target or
	 * over a link unchanged.
	 */
	private String strArgs = "";
	//引数の値（数値はBigDecimal）と元の文字列
	private List<Object> lstValue = new ArrayList<Object>();
	/**
	 * Original text of each argument, parallel to lstValue; used when a number goes to a String
	 * parameter so it keeps its written form.
	 */
	private List<String> lstWord = new ArrayList<String>();
	//選択したメソッドに渡す引数
	private Object[] params;

	/**
	 * @param strCommand Jpコマンド
	 * @throws IllegalArgumentException 読めないコマンド
	 */
	public JpCommand(String strCommand)
	{
		String strWork = strCommand.trim();
		// Only one trailing semicolon is removed, and the text is trimmed again after it.
		if (strWork.endsWith(";")) {
			strWork = strWork.substring(0, strWork.length() - 1).trim();
		}
		String strHead = strWork;
		// The first '(' starts the argument list, and the whole text must then end with ')'.
		// Example: jp.a.b.m('x',2) gives head jp.a.b.m and argument text 'x',2.
		int intKakko = strWork.indexOf("(");
		if (intKakko >= 0) {
			if (!strWork.endsWith(")")) {
				throw new IllegalArgumentException("コマンドが読めません。");
			}
			strArgs = strWork.substring(intKakko + 1, strWork.length() - 1);
			strHead = strWork.substring(0, intKakko).trim();
			// The method name is the last dot-separated segment before the parenthesis. Example:
			// jp.common.xml.load gives method load and path jp.common.xml.
			int intDot = Math.max(0, strHead.lastIndexOf("."));
			strMethod = strHead.substring(intDot + 1);
			strHead = strHead.substring(0, intDot);
			// Arguments are parsed before the path is resolved, so a malformed argument throws
			// before any registry lookup.
			readArgs();
		}
		// Resolved at construction, so a unit registered after this point is not seen by run.
		path = new JpPath(strHead);
	}

	/**
	 * 引数をカンマで分ける（'...'内のカンマは区切りではない）。
	 */
	private void readArgs()
	{
		// Blank argument text means zero arguments, which only matches zero-parameter methods.
		if ("".equals(strArgs.trim())) {
			return;
		}
		boolean blnQuote = false;
		int intStart = 0;
		// Runs one step past the end so the last argument is flushed without a trailing comma. The
		// quote flag toggles on every apostrophe, so commas inside quotes are kept. Example:
		// 'a,b', 3 yields the two words 'a,b' and 3.
		for (int intCount = 0; intCount <= strArgs.length(); intCount++) {
			if (intCount == strArgs.length() || (strArgs.charAt(intCount) == ',' && !blnQuote)) {
				addArg(strArgs.substring(intStart, intCount).trim());
				intStart = intCount + 1;
			} else if (strArgs.charAt(intCount) == '\'') {
				blnQuote = !blnQuote;
			}
		}
		// An odd number of apostrophes leaves the quote open when the text ends.
		if (blnQuote) {
			throw new IllegalArgumentException("引数の'が閉じていません。");
		}
	}

	private void addArg(String strWord)
	{
		Object value;
		// A word both starting and ending with an apostrophe becomes a String with the outer
		// quotes removed.
		if (strWord.length() >= 2 && strWord.startsWith("'") && strWord.endsWith("'")) {
			value = strWord.substring(1, strWord.length() - 1);
		} else if ("true".equals(strWord) || "false".equals(strWord)) {
			value = Boolean.valueOf(strWord);
		} else if ("null".equals(strWord)) {
			value = null;
		} else {
			try {
				// Anything else must parse as a BigDecimal, which keeps the exact digits and scale
				// until toParam picks a target type. Example: 10 and 1.5 both parse, abc throws.
				value = new BigDecimal(strWord);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("引数が読めません。[" + strWord + "]");
			}
		}
		lstValue.add(value);
		lstWord.add(strWord);
	}

	/**
	 * コマンドを実行する。
	 * @return メソッドの戻り値（無い場合はnull）
	 */
	public Object run() throws Exception
	{
		UnitBaseImpl unit = path.getUnit();
		if (unit == null) {
			throw new IllegalArgumentException("ユニットがありません。");
		}
		// A thread running a command received over a link is refused when the target unit is in
		// closed mode; the flag is thread-local, so local callers are unaffected.
		if (SandBox.isNetworkedProcess() && JpDetailBean.getUnitDetail(unit).isClosedMode()) {
			throw new IllegalStateException("自閉症モードのユニットはネットワーク越しのコマンドを受け付けません。");
		}
		// Rebuilds the call text so the same method and raw arguments can be re-sent to another
		// path.
		String strCall = strMethod == null ? "" : "." + strMethod + "(" + strArgs + ")";
		//代理元で実行
		if (unit instanceof ProxyUnit) {
			// For a proxy, any leftover data key is appended to the target's tree path, so
			// jp.p.x.m(1) on proxy p becomes <target path>.x.m(1);. Running it through
			// JpDetailBean means errors there are logged and give null instead of propagating.
			String strRest = path.isData() ? "." + path.getDataKey() : "";
			return JpDetailBean.JpCommandRunning(((ProxyUnit)unit).getStrReflectUnit() + strRest + strCall + ";");
		}
		//接続先へ送信 jp.brisarex.jplink.sendUnit.接続名.残り
		if (unit instanceof jplink && path.getDataKey().startsWith("sendUnit.")) {
			// Text after sendUnit. up to the next dot is the connection name, and the rest, with
			// its leading dot, gets jp in front to form the remote command. Example:
			// sendUnit.nodeA.brisarex.println('hi') sends jp.brisarex.println('hi'); to nodeA.
			String strLink = path.getDataKey().substring("sendUnit.".length());
			String strRest = "";
			if (strLink.indexOf(".") >= 0) {
				strRest = strLink.substring(strLink.indexOf("."));
				strLink = strLink.substring(0, strLink.indexOf("."));
			}
			((jplink)unit).sendUnit(strLink, "jp" + strRest + strCall + ";");
			return null;
		}
		// A data key left over at this point names nothing that can be run.
		if (path.isData()) {
			throw new IllegalArgumentException("ユニットがありません。[" + path.getDataKey() + "]");
		}
		if (strMethod == null) {
			unit.doAction();
			return null;
		}
		// The unit's own public methods take precedence over detail bean methods with the same
		// name and argument count.
		Method method = findMethod(unit.getClass());
		if (method != null) {
			return method.invoke(unit, params);
		}
		//ユニットのUnitDetailBeanのメソッド
		UnitDetailBean udb = JpDetailBean.getUnitDetail(unit);
		method = findMethod(udb.getClass());
		if (method != null) {
			Object ret = method.invoke(udb, params);
			// After a two-argument set call, the unit is notified only when its detail bean holds
			// true under <key>.UnitInterfaceListener; the first argument is passed as the changed
			// key.
			if (method.getName().startsWith("set") && params.length == 2
					&& udb.getboolean(params[0] + ".UnitInterfaceListener")) {
				unit.UnitInterfaceListener((String)params[0]);
			}
			return ret;
		}
		//invoke(Object[])を持つユニット（スクリプトユニット）の関数
		try {
			// Last resort: a public invoke(Object[]) receives every argument converted as for an
			// Object parameter. The requested name is stored in the detail bean under
			// InvokeFunction before the call.
			method = unit.getClass().getMethod("invoke", Object[].class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("メソッドがありません。[" + strMethod + "]");
		}
		Object[] args = new Object[lstValue.size()];
		for (int intCount = 0; intCount < args.length; intCount++) {
			args[intCount] = toParam(intCount, Object.class);
		}
		udb.set("InvokeFunction", strMethod);
		// Casting to Object passes the array as one argument instead of spreading it as varargs.
		return method.invoke(unit, (Object)args);
	}

	/**
	 * 名前と引数の数が同じで、引数を受け取れる公開メソッドを探す。
	 * 複数ある場合は型の合うものを優先する（Object、JpPath、数値から文字列の順に劣る）。
	 */
	private Method findMethod(Class cls)
	{
		Method found = null;
		// Lowest cost wins, and on a tie the method found first is kept.
		int intBest = Integer.MAX_VALUE;
		for (Method method : cls.getMethods()) {
			Class[] types = method.getParameterTypes();
			if (!method.getName().equals(strMethod) || types.length != lstValue.size()) {
				continue;
			}
			Object[] tmpParams = new Object[types.length];
			int intCost = 0;
			// Conversion stops at the first argument that does not fit. The cost is 0 for an exact
			// fit, plus 1 per Object or JpPath parameter and plus 2 per number given to a String.
			// Example: m(5) costs 0 against m(int) and 2 against m(String), so m(int) is taken.
			for (int intCount = 0; intCount < types.length && intCost >= 0; intCount++) {
				tmpParams[intCount] = toParam(intCount, types[intCount]);
				if (tmpParams[intCount] == NO_MATCH) {
					intCost = -1;
				} else if (types[intCount] == Object.class || types[intCount] == JpPath.class) {
					intCost += 1;
				} else if (types[intCount] == String.class && lstValue.get(intCount) instanceof BigDecimal) {
					intCost += 2;
				}
			}
			if (intCost >= 0 && intCost < intBest) {
				found = method;
				intBest = intCost;
				// Only the winning method's converted arguments are kept for run to pass.
				params = tmpParams;
			}
		}
		return found;
	}

	/**
	 * @return 型に合わせた引数（合わない場合はNO_MATCH）
	 */
	private Object toParam(int intIndex, Class type)
	{
		Object value = lstValue.get(intIndex);
		if (value instanceof BigDecimal) {
			BigDecimal num = (BigDecimal)value;
			try {
				// The exact conversions throw ArithmeticException when the value has a fraction or
				// is out of range, for example 1.5 for int or 300 for byte; that becomes NO_MATCH.
				if (type == int.class || type == Integer.class) return num.intValueExact();
				if (type == long.class || type == Long.class) return num.longValueExact();
				if (type == short.class || type == Short.class) return num.shortValueExact();
				if (type == byte.class || type == Byte.class) return num.byteValueExact();
				// For Object, a whole number becomes Integer and a fractional one Double; a whole
				// number too large for int fails intValueExact and the catch returns Double.
				// Example: 1.0 has scale 1, so it becomes Double.
				if (type == Object.class) return num.scale() <= 0 ? (Object)num.intValueExact() : (Object)num.doubleValue();
			} catch (ArithmeticException e) {
				if (type == Object.class) return num.doubleValue();
				return NO_MATCH;
			}
			// Float and double accept any number, rounding if needed.
			if (type == double.class || type == Double.class) return num.doubleValue();
			if (type == float.class || type == Float.class) return num.floatValue();
			// A number for a String parameter is passed as written, so 007 stays 007.
			if (type == String.class) return lstWord.get(intIndex);
			return NO_MATCH;
		}
		if (value == null) {
			// null fits any reference type but no primitive.
			return type.isPrimitive() ? NO_MATCH : null;
		}
		// A quoted string can fill a JpPath parameter and is resolved as a path at this point.
		if (type == JpPath.class && value instanceof String) {
			return new JpPath((String)value);
		}
		// Primitive boolean needs its own check because isInstance is false for primitive class
		// objects.
		if (type == boolean.class) {
			return value instanceof Boolean ? value : NO_MATCH;
		}
		// Other values pass only to a type they are an instance of; for example a String fits
		// Object or CharSequence.
		return type.isInstance(value) ? value : NO_MATCH;
	}

	/**
	 * @return 値の引数表記（文字列は'で囲む。Boolean、数値はそのまま。nullはnull）
	 */
	public static String getParamWord(Object obj)
	{
		// Used by jplink to write values into a command string that addArg reads back.
		if (obj == null) {
			return "null";
		}
		if (obj instanceof Boolean || obj instanceof Number) {
			return obj.toString();
		}
		return "'" + obj + "'";
	}
}
