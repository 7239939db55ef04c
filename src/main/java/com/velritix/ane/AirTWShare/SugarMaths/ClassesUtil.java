package com.velritix.ane.AirTWShare.SugarMaths;

/**
 * The school classes a teacher can assign work for, 1 to 12. A class's id is its number and its
 * name is the number as text (as the server sends class names, e.g. "7"); the index is its place
 * in getClassesArray().
 */
public final class ClassesUtil {

    private static final int FIRST_CLASS = 1;
    private static final int LAST_CLASS = 12;

    private ClassesUtil() {
    }

    /**
     * The class names in order, e.g. for a choice dialog: "1", "2", ... "12".
     */
    public static String[] getClassesArray() {
        String[] classes = new String[LAST_CLASS - FIRST_CLASS + 1];
        for (int i = 0; i < classes.length; i++)
            classes[i] = String.valueOf(FIRST_CLASS + i);
        return classes;
    }

    /**
     * The name of a class id, or "" for an id outside 1..12.
     */
    public static String getClassNameForId(int classId) {
        return (classId >= FIRST_CLASS && classId <= LAST_CLASS) ? String.valueOf(classId) : "";
    }

    /**
     * The index of a class id in getClassesArray(), or -1 for an unknown id (nothing selected).
     */
    public static int getIndexForClassId(int classId) {
        return (classId >= FIRST_CLASS && classId <= LAST_CLASS) ? classId - FIRST_CLASS : -1;
    }

    /**
     * The name at an index of getClassesArray(), or "" for an index out of range.
     */
    public static String getClassNameForIndex(int index) {
        return (index >= 0 && index <= LAST_CLASS - FIRST_CLASS) ? String.valueOf(FIRST_CLASS + index) : "";
    }

    /**
     * The id of a class name such as "7" (spaces ignored), or 0 when the name is not a class.
     */
    public static int getClassIdForClass(String className) {
        if (className == null)
            return 0;
        try {
            int id = Integer.parseInt(className.trim());
            return (id >= FIRST_CLASS && id <= LAST_CLASS) ? id : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
