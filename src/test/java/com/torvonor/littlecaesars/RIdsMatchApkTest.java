package com.torvonor.littlecaesars;

import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Every resource packaged into the apk sits at the id the checked-in R.java gives it. */
@RunWith(AppTestRunner.class)
public class RIdsMatchApkTest {
	@Test
	public void everyExistingResourceHasTheRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		List<String> wrong = new ArrayList<String>();
		List<String> absent = new ArrayList<String>();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			String typeName = type.getSimpleName();
			if (typeName.equals("styleable")) continue;
			for (Field f : type.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
				int rId = f.getInt(null);
				String where = String.format("%s/%s=0x%08x", typeName, f.getName(), rId);
				try {
					String t = res.getResourceTypeName(rId);
					String n = res.getResourceEntryName(rId).replace('.', '_');
					checked++;
					if (!t.equals(typeName) || !n.equals(f.getName())) wrong.add(where + " is " + t + "/" + n + " in the apk");
				} catch (Resources.NotFoundException e) {
					int other = res.getIdentifier(f.getName(), typeName, pkg);
					if (other == 0) other = res.getIdentifier(f.getName().replace('_', '.'), typeName, pkg);
					if (other != 0) wrong.add(where + String.format(" is at 0x%08x in the apk", other));
					else absent.add(typeName + "/" + f.getName());
				}
			}
		}
		System.out.println("R ids checked=" + checked + ", not packaged yet=" + absent.size());
		assertTrue("R.java ids differ from the apk: " + wrong, wrong.isEmpty());
		assertTrue(checked > 0);
	}
}
