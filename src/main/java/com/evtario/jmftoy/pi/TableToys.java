/*
 * Builds Swing tables and tab-separated text from objects by reflection, treating each column
 * label as an attribute name. For a list of row objects, fetchRowData calls getAttr once per cell
 * and then runs any per-column Explainer over the raw values; simpleTable and tableized both build
 * on that result. For one decoder that serves many rows through indexed getters, the other
 * fetchRowData resolves one GetterIndexed per column up front and calls it with each row index.
 * Labels become member names by dropping whitespace and lowercasing, prefixed with "has" or "get"
 * for methods.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.Util;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TableToys
{

    /**
     * utility class... Don't allow to be instantiated
     * 
     * @throws Exception
     */
    private TableToys() throws Exception
    {
        // Throwing here means no instance can be created, not even through reflection.
        throw new Exception("utility class");
    }

    public static JScrollPane hyperSimpleTable(
            List<?> rows,
            String[] columnNames,
            String title)
    {
        // Passes no explanations, so every cell shows the raw value that getAttr returned.
        return simpleTable(
                rows,
                columnNames,
                title,
                null);
    }

    public static JScrollPane simpleTable(
            List<?> rows,
            String[] columnNames,
            String title,
            Map<String, Explainer<Object>> explanations)
    {
        Object[][] rowData = fetchRowData(
                rows,
                columnNames,
                explanations);

        // JTable's array constructor takes the column identifiers as Object[].
        Object[] columnObjects = Arrays.asList(columnNames).toArray(new Object[columnNames.length]);
        JTable table = new JTable(
                rowData,
                columnObjects)
        {
            // Sizes the viewport to the whole table, so the scroll pane asks for room to show
            // every row and column; scrollbars appear only when the container grants less space.
            @Override
            public Dimension getPreferredScrollableViewportSize()
            {
                return getPreferredSize();
            }
        };

        // Create the scroll pane and add the table to it.
        JScrollPane rval = new JScrollPane(
                table,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Without a title the scroll pane keeps its default border.
        if (title != null)
            rval.setBorder(BorderFactory.createTitledBorder(title));

        return rval;
    }

    /**
     * Gives rows.size() rows of columnNames.length cells each, in list order. Runtime exceptions
     * from getAttr are not caught, so a missing attribute aborts the whole fetch.
     */
    public static Object[][] fetchRowData(
            List<?> rows,
            String[] columnNames,
            Map<String, Explainer<Object>> explanations)
    {
        Object[][] rowData = new Object[rows.size()][];
        for (int r = 0; r < rowData.length; r++)
        {
            rowData[r] = new Object[columnNames.length];
            for (int c = 0; c < columnNames.length; c++)
                rowData[r][c] = getAttr(
                        rows.get(r),
                        columnNames[c]);
        }

        // Explanations run only after every raw value is in place, and each replaces its cell in
        // that same array.
        if (explanations != null)
            for (int c = 0; c < columnNames.length; c++)
            {
                // The explainer is looked up by the exact column name, not the
                // whitespace-stripped, lowercased form that getAttr uses.
                Explainer<Object> explainer = explanations.get(columnNames[c]);

                // TODO: could optimize to get everything at once, maybe
                if (null != explainer)
                {
                    for (Object[] row : rowData)
                        try
                        {
                            // If explain throws, the stack trace is printed and the cell keeps its
                            // raw value.
                            row[c] = explainer.explain(row[c]);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                }
            }
        return rowData;
    }

    /**
     * Convenience form with no override getters, so every column is resolved by reflection on
     * getX(int).
     */
    public static Object[][] fetchRowData(
            Object dec,
            int nRows,
            String[] columnNames)
    {
        return fetchRowData(
                dec,
                nRows,
                columnNames,
                null);
    }

    /**
     * Supplies the value of one column for row idx of the given decoder; callers may pass these in
     * place of reflective lookups.
     */
    public static interface GetterIndexed<T>
    {
        public Object extract(
                T decoder,
                int idx) throws InvocationTargetException, IllegalAccessException;
    }

    /**
     * fetch row data from an object with indexed getters for accessing each of multiple rows of data. The indexed getters are
     * of the form getName(int index).
     */
    public static <T> Object[][] fetchRowData(
            T dec,
            int nRows,
            String[] columnNames,
            Map<String, GetterIndexed<T>> explanations)
    {
        // fetch methods, that is...
        @SuppressWarnings("unchecked")
        GetterIndexed<T>[] getters = new GetterIndexed[columnNames.length];
        // Getters are resolved once per column, not once per cell. A caller-supplied getter takes
        // precedence, and reflection is used only when none is given for that name.
        for (int i = 0; i < columnNames.length; i++)
        {
            if (explanations != null)
                getters[i] = explanations.get(columnNames[i]);
            if (getters[i] == null)
                getters[i] = getIndexedAttrGetter(
                        dec,
                        columnNames[i]);
        }

        // populate TableModel Object[][], but actually index into whatever is buffering it
        Object[][] rowData = new Object[nRows][];
        // The row count comes from nRows alone; the decoder is never asked how many rows it holds.
        for (int r = 0; r < rowData.length; r++)
        {
            rowData[r] = new Object[columnNames.length];
            for (int c = 0; c < columnNames.length; c++)
                try
                {
                    // A column with no getter, or a getter that throws, leaves the caught
                    // exception's message in that cell, so one bad cell does not abort the table.
                    rowData[r][c] = getters[c].extract(
                            dec,
                            r);
                }
                catch (Exception e)
                {
                    // FIXME: pass on exception caught, somehow, for logging
                    rowData[r][c] = e.getMessage();
                }
        }

        return rowData;
    }

    /**
     * Produces a header line of column names and then one line per row, each passed to Util.join
     * with a tab separator and ended with a newline. Cell values come from fetchRowData,
     * explanations included.
     */
    public static String tableized(
            List<?> rows,
            String[] columnNames,
            Map<String, Explainer<Object>> explanations)
    {
        StringBuilder rval = new StringBuilder();

        rval.append(Util.join(
                Arrays.asList(columnNames),
                "\t"));
        rval.append("\n");

        Object[][] rowData = fetchRowData(
                rows,
                columnNames,
                explanations);
        for (Object[] row : rowData)
        {
            rval.append(Util.join(
                    Arrays.asList(row),
                    "\t"));
            rval.append("\n");
        }

        return rval.toString();
    }

    /**
     * Turns one cell value into the text shown in its place.
     */
    public static interface Explainer<T>
    {
        /**
         * @param wellFormattedValue
         * @return a one-line description of the value (enums and such).
         */
        public String explain(T wellFormattedValue);
    }

    /**
     * Like Explainer, but the column index is also passed, so one instance can serve several
     * columns.
     */
    public static interface RowExplainer<T>
    {
        /**
         * @param value
         * @param colIdx
         * @return a one-line description of the value (enums and such).
         */
        public String explain(T value, int colIdx);
    }

    /**
     * Lookup order is has<label>, then get<label>, then a field named <label>. The label has its
     * whitespace removed and is lowercased first, so "PCR flag" becomes "haspcrflag", "getpcrflag"
     * and "pcrflag".
     */
    public static Object getAttr(
            Object decoder,
            String label)
    {
        Method has = CommonPacketInterpreter.findZeroArgumentMethod(
                decoder,
                "has" + Util.withoutWhitespace(label).toLowerCase());
        // A has method returning false makes the attribute absent and yields null. If the call
        // fails, the trace is printed and the getter is tried anyway.
        if (has != null)
            try
            {
                Boolean rval = (Boolean) has.invoke(
                        decoder,
                        CommonPacketInterpreter.NO_ARGS);

                if (!rval)
                    return null;

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        String lcmn = "get" + Util.withoutWhitespace(label).toLowerCase();
        Method match = CommonPacketInterpreter.findZeroArgumentMethod(
                decoder,
                lcmn);
        // Reflective failures are wrapped as UndeclaredThrowableException. For
        // InvocationTargetException the getter's own exception is unwrapped first, so callers see
        // the real cause.
        if (match != null)
        {
            try
            {
                return match.invoke(
                        decoder,
                        CommonPacketInterpreter.NO_ARGS);
            }
            catch (IllegalAccessException e)
            {
                throw new UndeclaredThrowableException(
                        e,
                        "programmer error");
            }
            catch (IllegalArgumentException e)
            {
                throw new UndeclaredThrowableException(
                        e,
                        "programmer error");
            }
            catch (InvocationTargetException e)
            {
                throw new UndeclaredThrowableException(
                        e.getCause(),
                        "programmer error");
            }
        }

        // The field is read only when neither a matching has-gated getter nor a getter was found.
        Field member = CommonPacketInterpreter.findField(
                decoder,
                Util.withoutWhitespace(label).toLowerCase());
        if (member != null)
        {
            try
            {
                return member.get(decoder);
            }
            catch (IllegalAccessException e)
            {
                throw new UndeclaredThrowableException(
                        e,
                        "programmer error");
            }
            catch (IllegalArgumentException e)
            {
                throw new UndeclaredThrowableException(
                        e,
                        "programmer error");
            }
        }

        // When nothing matches, a NullPointerException is thrown with the message stored under key
        // CommonPacketInterpreter.3 in Messages, formatted with the original label.
        throw new NullPointerException(
                MessageFormat.format(
                        Messages.getString("CommonPacketInterpreter.3"),
                        label));
    }

    /**
     * Resolves has<label>(int) and get<label>(int) once and captures both Method objects in the
     * returned getter, so no reflection lookup is repeated per row. Returns null when there is no
     * getter; the has method is optional.
     */
    public static <T> GetterIndexed<T> getIndexedAttrGetter(
            final T decoder,
            String label)
    {
        try
        {
            final Method has = findOneArgumentMethod(
                    decoder.getClass(),
                    "has" + Util.withoutWhitespace(label).toLowerCase(),
                    Integer.TYPE);

            String lcmn = "get" + Util.withoutWhitespace(label).toLowerCase();
            final Method match = findOneArgumentMethod(
                    decoder.getClass(),
                    lcmn,
                    Integer.TYPE);
            if (match != null)
            {
                return new GetterIndexed<T>()
                {

                    public Object extract(
                            T decoder,
                            int idx) throws InvocationTargetException,
                            IllegalAccessException
                    {
                        // A has method returning false for this index makes the cell null without
                        // calling the getter.
                        if (has != null && !(Boolean) has.invoke(
                                decoder,
                                idx))
                            return null;

                        return match.invoke(
                                decoder,
                                idx);
                    }
                };
            }
            return null;
        }
        catch (Throwable t)
        {
            // Any Throwable from the lookup is rethrown unchanged rather than wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Scans the class's public methods, inherited ones included, for a non-static one with exactly
     * one parameter whose type accepts arg0Class. Since Integer.TYPE is primitive, in practice
     * only an int parameter matches. Names are compared after lowercasing, so lcmn must already be
     * lowercase; "getpcrbase" would match getPCRBase(int). The first match in getMethods order
     * wins, and that order is not specified.
     */
    private static Method findOneArgumentMethod(
            Class<?> cls,
            String lcmn,
            Class<?> arg0Class)
    {
        Method[] ms = cls.getMethods();
        Method match = null;
        for (Method m : ms)
        {
            if (!Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())
                    && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isAssignableFrom(arg0Class)
                    && m.getName().toLowerCase().equals(lcmn))
            {
                match = m;
                break;
            }
        }
        return match;
    }

    /**
     * The cast to T is erased and unchecked, so the original throwable propagates as-is. The
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler treats
     * that branch as ending there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
