// Stand-in for the AIR host program on a phone: Robolectric is the Android host, and this class does
// AIR's part. It loads MyExtension, gives its context an activity, calls the context's functions and
// takes its status events. Run a script with: mvn -q test -Dtest=AirHost -Dscript=FILE
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.downloadManager.MyExtension;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AirHost
{
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	public final MyExtension extension = new MyExtension();
	public FREContext context;
	public Map<String, FREFunction> functions;
	/** Every event code in the order of arrival. */
	public final List<String> codes = new ArrayList<>();
	/** The events, as {code, level}, that no wait has taken yet. */
	private final List<String[]> untaken = new ArrayList<>();

	public void open()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = extension.createContext("");
		context.attach(activity, (code, level) -> {
			System.out.println("event: " + code + " " + level);
			synchronized (untaken)
			{
				codes.add(code);
				untaken.add(new String[] { code, level });
			}
		});
		functions = context.getFunctions();
	}

	/**
	 * Calls the function with the command and arguments (String, Integer, Double or Boolean).
	 */
	public FREObject call(String function, Object... args) throws Exception
	{
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
		{
			Object arg = args[i];
			if (arg instanceof Integer) objects[i] = FREObject.newObject((Integer) arg);
			else if (arg instanceof Double) objects[i] = FREObject.newObject((Double) arg);
			else if (arg instanceof Boolean) objects[i] = FREObject.newObject((Boolean) arg);
			else objects[i] = FREObject.newObject((String) arg);
		}
		FREObject result = functions.get(function).call(context, objects);
		idle();
		return result;
	}

	/** Presses OK on the dialog shown last. */
	public void ok()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Runs the main looper until an event with this code arrives that no earlier wait took, and
	 * returns its level.
	 */
	public String waitFor(String code) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 60000;
		while (true)
		{
			synchronized (untaken)
			{
				for (Iterator<String[]> it = untaken.iterator(); it.hasNext();)
				{
					String[] event = it.next();
					if (!event[0].equals(code)) continue;
					it.remove();
					return event[1];
				}
			}
			if (System.currentTimeMillis() > deadline) throw new AssertionError("no event " + code + " within 60 s");
			idle();
			Thread.sleep(10);
		}
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception
	{
		open();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script"))))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;

			List<Object> words = new ArrayList<>();
			Matcher matcher = WORD.matcher(line);
			while (matcher.find()) words.add(matcher.group(1) != null ? matcher.group(1) : value(matcher.group(2)));

			if (line.equals("ok")) ok();
			else if (words.get(0).equals("wait")) waitFor(String.valueOf(words.get(1)));
			else System.out.println("result: " + call((String) words.get(0), words.subList(1, words.size()).toArray()));
		}
		extension.dispose();
	}

	private static Object value(String word)
	{
		if (word.matches("-?\\d+")) return Integer.parseInt(word);
		if (word.matches("-?\\d*\\.\\d+")) return Double.parseDouble(word);
		if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
		return word;
	}
}
