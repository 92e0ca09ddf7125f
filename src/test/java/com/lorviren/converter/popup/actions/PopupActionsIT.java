/*
 * Integration checks for the plug-in's Converter context-menu items, run inside a live workbench.
 * Each test writes an EUC-KR file into a shared "checks" project, selects it in the Project
 * Explorer, and fires the wanted item through real SWT events. It then reads the private text
 * widget of the Console Log view and checks the report against expected lines. Tests share the
 * project and the view, so a file name may be rewritten and each report replaces the one before
 * it.
 */
package com.lorviren.converter.popup.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calremex.converter.view.ConsoleLogView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives each check as a user does: select a file in the Project Explorer, pick the item from its
 * context menu, read the Console Log view.
 */
public class PopupActionsIT {
    /**
     * Separator line that opens every report and follows each section heading; expected strings
     * are built around it.
     */
    private static final String STARS = "**********************************************************************************************\n";
    /**
     * Created once for the whole class; every test file lives here and is overwritten when a name
     * repeats.
     */
    private static IProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        // The exists check lets a rerun in the same workspace reuse the project; open is still
        // needed because a newly created project is closed.
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("checks");
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
    }

    @Test
    public void getElementByIdListsDoubleQuotedLiteralIds() throws Exception {
        IFile file = file("ids.html", "<script>\n"
                + "var a = document.getElementById(\"userName\");\n"
                + "var b = document.GetElementById( \"first\" ) + document.getElementById(\"second\");\n"
                + "var c = document.getElementById('single');\n"
                + "var d = document.getElementById(varId);\n"
                + "var e = document.getElementById(\"한글아이디\");\n");
        String report = pick(file, "Check getElementById");
        assertTrue(report, report.startsWith(STARS + "** File Name : ids.html\n"));
        assertTrue(report, report.endsWith("getElementById 확인\n" + STARS
                + "Line 2 : userName\nLine 3 : first\nLine 3 : second\nLine 6 : 한글아이디\n"));
    }

    @Test
    public void hiddenInputListsOnlyBodyLines() throws Exception {
        IFile file = file("hidden.html", "<input type=\"hidden\" name=\"before\">\n"
                + "<html>  <BODY onload=\"init()\">\n"
                + "<INPUT TYPE = \"Hidden\" name=\"a\">\n"
                + "<input type=\"text\" name=\"b\">\n"
                + "\t<input type=\"hidden\" name=\"c\"/>\n"
                + "  </Body>\n"
                + "<input type=\"hidden\" name=\"after\">\n");
        assertTrue(pick(file, "Check Hidden Input").endsWith("Hidden Input 확인\n" + STARS
                + "Line 3 : <INPUT TYPE = \"Hidden\" name=\"a\">\nLine 5 : <input type=\"hidden\" name=\"c\"/>\n"));
    }

    @Test
    public void htmlIdListsTheFirstIdOfEachBodyLine() throws Exception {
        IFile file = file("id.html", "<div id=\"outside\">\n"
                + "\t<Body>\n"
                + "<div id=\"main\"><span id=\"inner\"></span></div>\n"
                + "<p>none</p>\n"
                + "<input ID = \"user\">\n"
                + "<div id=\"open\n"
                + "\">\n"
                + "<a id=\"last\">\n"
                + "</BODY></html>\n"
                + "<div id=\"after\">\n");
        assertTrue(pick(file, "Check HTML ID").endsWith("ID 확인\n" + STARS + "Line 3 : main\nLine 5 : user\nLine 8 : last\n"));
    }

    @Test
    public void gauceMapsGridsToDataSetsAndListsTheirColumns() throws Exception {
        IFile file = file("gauce.jsp", "<script>\n"
                + "grid1.DataID = \"dataSet1\";\n"
                + "var no = DATASET1.NameValue(row, \"EMP_NO\");\n"
                + "var nm = dataSet1.NameValue(row, \"emp_nm\") + dataSet1.NameValue(row, \"EMP_NO\");\n"
                + "dataSet1.SetValue(row, \"SKIPPED\", nm);\n"
                + "dataSet2.NameValue(row, \"OTHER\");\n");
        String report = pick(file, "Compare Gauce DataSet Column");
        assertTrue(report, report.contains("DataSet ID: dataSet1\n      - Grid: grid1\n"));
        // Columns come back uppercased, with the repeated EMP_NO listed once; SKIPPED (SetValue)
        // and OTHER (the unmapped dataSet2) are absent.
        assertEquals(set("EMP_NO", "EMP_NM"), columns(report, "\t- Mapping Info : grid1 == dataSet1\t(", ")"));
        assertTrue(report, report.endsWith("데이터 조작부분\n" + STARS
                + "Line 3 : varno=dataSet1.NameValue(row,\"EMP_NO\");\n"
                + "Line 4 : varnm=dataSet1.NameValue(row,\"emp_nm\")+dataSet1.NameValue(row,\"EMP_NO\");\n"
                + "Line 5 : dataSet1.SetValue(row,\"SKIPPED\",nm);\n\n"));
        // The check must leave no temporary copy of the page in the project folder.
        assertFalse(new File(project.getLocation().toFile(), "gauce_TMP.jsp").exists());
    }

    @Test
    public void ibSheetComparesDeclaredAndUsedColumns() throws Exception {
        // Declared SaveName columns are uppercased and keep their order, while a used column
        // missing from the declaration gets "(X)", so sheet2, which has no declaration, shows
        // CODE(X).
        IFile file = file("sheet.jsp", "var cols = [\n"
                + "{Header:\"사번\", SaveName:\"emp_no\"},\n"
                + "{Header:\"이름\", SaveName:\"EMP_NM\"}\n"
                + "];\n"
                + "InitIBSheet(sheet1, cols);\n"
                + "SetsheetAndDataSet(sheet1, dataSet1);\n"
                + "var v = sheet1.GetCellValue(row, \"EMP_NO\") + sheet1.GetCellValue(row, \"DEPT_CD\");\n"
                + "dataSet1.Reset();\n"
                + "SetsheetAndDataSet(sheet2, dataSet2);\n"
                + "sheet2.GetCellValue(row, \"CODE\");\n");
        String report = pick(file, "Compare IBSheet Column");
        assertTrue(report, report.contains("선언된 컬럼 정보\n" + STARS + "IBSheet ID: sheet1\n      - EMP_NO, EMP_NM\n"));
        String used = report.substring(report.indexOf("사용중 컬럼 정보"));
        // Unlike the Gauce report, the manipulation lines below keep their original spacing.
        assertEquals(set("EMP_NO", "DEPT_CD(X)"), columns(used, "IBSheet ID: sheet1\n      - ", ""));
        assertTrue(report, used.contains("IBSheet ID: sheet2\n      - CODE(X)\n"));
        assertTrue(report, report.contains("DataSet 데이터 조작부분\n" + STARS + "Line 8 : dataSet1.Reset();\n"));
        assertTrue(report, report.endsWith("IBSheet 데이터 조작부분\n" + STARS
                + "Line 5 : InitIBSheet(sheet1, cols);\nLine 6 : SetsheetAndDataSet(sheet1, dataSet1);\n"
                + "Line 7 : var v = sheet1.GetCellValue(row, \"EMP_NO\") + sheet1.GetCellValue(row, \"DEPT_CD\");\n"
                + "Line 9 : SetsheetAndDataSet(sheet2, dataSet2);\nLine 10 : sheet2.GetCellValue(row, \"CODE\");\n\n"));
        assertFalse(new File(project.getLocation().toFile(), "sheet_TMP.jsp").exists());
    }

    @Test
    public void aSecondReportReplacesTheFirstInTheSameView() throws Exception {
        // One file answers both checks, so any leftover text would show up in the second report.
        IFile file = file("twice.html", "<body>\n<input id=\"x\" type=\"hidden\">\n</body>\n");
        pick(file, "Check HTML ID");
        ConsoleLogView view = consoleLogView();
        String report = pick(file, "Check Hidden Input");
        // The same view instance must be reused rather than a second one opened.
        assertSame(view, consoleLogView());
        assertTrue(report, report.startsWith(STARS + "** File Name : twice.html\n"));
        assertFalse(report, report.contains("ID 확인"));
    }

    @Test
    public void aFileThatCannotBeReadIsReportedInTheViewAndTheLog() throws Exception {
        IFile file = file("gone.html", "<body>\n<div id=\"a\">\n</body>\n");
        // Removed behind the workspace's back, so the explorer still offers it.
        assertTrue(file.getLocation().toFile().delete());
        StringWriter log = new StringWriter();
        // Captures root-logger output so the test can assert that the failure was also logged at
        // ERROR level.
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        try {
            // The whole view text is the single error line, so no report header was written.
            assertEquals("Exception 발생 FileName : " + file.getLocation().toPortableString() + "\n", pick(file, "Check HTML ID"));
        } finally {
            // Removed in finally so later tests do not keep writing into this test's log.
            Logger.getRootLogger().removeAppender(appender);
        }
        // The portable path uses forward slashes, which is why the pattern ends in "/gone.html".
        assertTrue(log.toString(), log.toString().matches("ERROR Exception 발생 FileName : \\S*/gone.html\\s*"));
    }

    @Test
    public void runOnASelectionThatIsNotAFileLeavesTheViewAsItWas() throws Exception {
        // The report from keep.jsp is the baseline each action must leave untouched.
        String before = pick(file("keep.jsp", "<body>\n<a id=\"k\">\n</body>\n"), "Check HTML ID");
        select(project);
        // Fresh action instances run directly while the explorer holds the project, not a file, as
        // its selection.
        for (IObjectActionDelegate action : Arrays.asList(new CheckGetElementByIdAction(),
                new CheckHtmlHiddenInputAction(), new CheckHtmlIdAction(),
                new CompareGauceDataSetColumnAction(), new CompareIBSheetColumnAction())) {
            action.run(null);
            assertEquals(before, viewText());
        }
    }

    @Test
    public void compareChecksAreOfferedOnJspFilesOnly() throws Exception {
        assertEquals(set("Check getElementById", "Check Hidden Input", "Check HTML ID"),
                labels(items(file("page.html", "<body>\n"))));
        assertEquals(set("Check getElementById", "Check Hidden Input", "Check HTML ID",
                "Compare Gauce DataSet Column", "Compare IBSheet Column"),
                labels(items(file("page.jsp", "<body>\n"))));
    }

    private static IFile file(String name, String content) throws Exception {
        IFile file = project.getFile(name);
        // EUC-KR bytes, so the Korean text in the tests reaches the checks in that encoding.
        ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes("EUC-KR"));
        if (file.exists()) {
            // force is true and no history is kept, so rewriting the same name just replaces the
            // contents.
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
        return file;
    }

    /** Selects the resource in the Project Explorer and returns the explorer's viewer. */
    private static Viewer select(IResource resource) throws Exception {
        // showView brings the explorer forward so its viewer is the one whose menu is read.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        Viewer explorer = (Viewer) page.showView(IPageLayout.ID_PROJECT_EXPLORER).getSite().getSelectionProvider();
        // The explorer learns of new resources asynchronously.
        while (Display.getCurrent().readAndDispatch()) {
        }
        // The assert below fails fast when the resource never reached the viewer.
        explorer.setSelection(new StructuredSelection(resource), true);
        assertEquals(resource, ((IStructuredSelection) explorer.getSelection()).getFirstElement());
        return explorer;
    }

    /** The items of the plug-in's submenu in the context menu of the resource. */
    private static MenuItem[] items(IResource resource) throws Exception {
        Menu menu = select(resource).getControl().getMenu();
        // Menus are filled when shown, so the Show events stand in for a user opening the menu and
        // then the submenu.
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            if ("Converter".equals(item.getText())) {
                item.getMenu().notifyListeners(SWT.Show, new Event());
                return item.getMenu().getItems();
            }
        }
        // Unreachable after fail; the return only satisfies the compiler.
        fail("no Converter submenu");
        return null;
    }

    /** Picks the item labelled label in the file's context menu and returns the view's text. */
    private static String pick(IFile file, String label) throws Exception {
        for (MenuItem item : items(file)) {
            if (label.equals(item.getText())) {
                // The Selection event runs the action before notifyListeners returns, so the view
                // text read next is its report.
                item.notifyListeners(SWT.Selection, new Event());
                return viewText();
            }
        }
        fail("no item " + label);
        return null;
    }

    private static ConsoleLogView consoleLogView() {
        return (ConsoleLogView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .findView(ConsoleLogView.ID);
    }

    private static String viewText() throws Exception {
        // ConsoleLogView offers no getter, so the private "text" widget is read by reflection.
        Field text = ConsoleLogView.class.getDeclaredField("text");
        text.setAccessible(true);
        return ((Text) text.get(consoleLogView())).getText();
    }

    private static HashSet<String> labels(MenuItem[] items) {
        HashSet<String> labels = new HashSet<String>();
        for (MenuItem item : items) {
            // Separators carry no label and are skipped; the set makes the comparison ignore menu
            // order.
            if ((item.getStyle() & SWT.SEPARATOR) == 0) {
                labels.add(item.getText());
            }
        }
        return labels;
    }

    /** The comma-separated list between prefix and suffix, in the order a HashSet gave it. */
    private static HashSet<String> columns(String report, String prefix, String suffix) {
        // Both ends are quoted literally, and "." stops at line ends, so one line is captured. For
        // example, prefix "IBSheet ID: sheet1\n      - " with suffix "" on "...sheet1\n      -
        // EMP_NO, DEPT_CD(X)\n" gives {EMP_NO, DEPT_CD(X)}.
        Matcher matcher = Pattern.compile(Pattern.quote(prefix) + "(.*)" + Pattern.quote(suffix) + "\n").matcher(report);
        assertTrue(report, matcher.find());
        return set(matcher.group(1).split(", "));
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }
}
