/*
 * Eclipse popup action that, for a selected JSP file, reports which grids are bound to which
 * dataSets, which column names the page uses through each bound dataSet, and where, then shows the
 * report in a console view. run builds a temporary file path beside the selection and calls
 * execute. execute copies the whitespace-stripped lines that mention dataSet into that temp file,
 * has getGridDataSetMappingInfoMap turn their DataID assignments into a
 * dataSet-to-grid-to-column-list map, then rescans the original file to fill the column lists and
 * record matching lines. The reader, writer and current-line fields are shared between execute and
 * the mapping method, so the finally block closes whichever reader was opened last and deletes the
 * temp file before showConsoleView displays the text.
 */
package com.lorviren.converter.popup.actions;

import com.calremex.converter.view.ConsoleLogView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 *
 * <pre>
 * GauceJsp DataSet 및 DataSet에 매핑된 Grid별 Column 정보를 파악하여
 * DataSet.xxx << Grid ( Column ) 사용 데이터를 비교해주는 클래스
 * </pre>
 */
public class CompareGauceDataSetColumnAction implements IObjectActionDelegate {

    /** Logger */
    private Logger log = Logger.getLogger(CompareGauceDataSetColumnAction.class);
    /** ActiveForm 윈도 */
    private Shell shell = null;
    /** Grid mapping Data */
    private String targetStr = ".DataID=\"";
    /** DataSet Data */
    private String dataSetStr = "dataSet";
    /** Target Match Patter */
    private String targetMatch = "[^가-힣xfe0-9a-zA-Z\\s]";
    /** File Data Row */
    private String fileData = "";
    /** File Data 구분 Data */
    private String fileTmpData = "";
    /** File Writer */
    private BufferedWriter tmpBufferWriter = null;
    /** File Reader */
    private BufferedReader fileBufferReader = null;

    /**
     * Constructor
     */
    public CompareGauceDataSetColumnAction() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        // Stored from the part that launched the action; run reaches the window through PlatformUI
        // instead.
        shell = targetPart.getSite().getShell();
    }

    /**
     * Acts only when the first selected element is a workspace file; any other selection does
     * nothing and no report is shown.
     */
    public void run(IAction action) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        ISelectionService service = window.getSelectionService();
        IStructuredSelection structured = (IStructuredSelection) service.getSelection();

        if (structured.getFirstElement() instanceof IFile) {
            IFile file = (IFile) structured.getFirstElement();
            IPath path = file.getLocation();
            // The temp file sits in the same folder as the selection; the case-insensitive pattern
            // turns a name such as emp.JSP into emp_TMP.jsp, its leading dot matching any single
            // character.
            String newFileFullPath = new StringBuffer(path.removeLastSegments(1).addTrailingSeparator().toOSString())
                                            .append(path.lastSegment().replaceAll("(?i).jsp", "_TMP.jsp"))
                                            .toString();
            // The portable string uses forward slashes, which the report header relies on when it
            // cuts the file name after the last slash.
            execute(path.toPortableString(), newFileFullPath);
        }
    }

    /**
     * 데이터 비교 메인 함수
     * <pre>
     * @param fileName
     * @param tmpFileName
     * </pre>
     * @return void
     */
    public void execute(String fileName, String tmpFileName) {
        // Collects the source lines that touch a grid-bound dataSet; it is appended as the last
        // report section.
        StringBuffer dataSetStrLineSB = new StringBuffer();
        StringBuffer logTextSB = new StringBuffer();

        try{
            // 임시 생성파일 Buffer Writer
            File newTmpFile = new File(tmpFileName);
            // Both the temp file and the source are handled as euc-kr, so Korean text keeps the
            // same charset through the copy.
            tmpBufferWriter = new BufferedWriter(new FileWriter(newTmpFile, Charset.forName("euc-kr")));

            // 선택파일 Buffer Reader
            fileBufferReader = new BufferedReader(new InputStreamReader(
                                    new FileInputStream(fileName),
                                    "euc-kr"), 1024);

            // 임시 파일 생성
            while ((fileData = fileBufferReader.readLine()) != null) {
                // Tabs become spaces, then every space is removed, and any casing of dataSet is
                // folded to dataSet, so later indexOf and split calls ignore spacing and case; a
                // line "\tDataSet1 . ClearData()" becomes "dataSet1.ClearData()".
                fileTmpData = fileData.replaceAll("\t", " ")
                                .replaceAll(" ", "")
                                .replaceAll(new StringBuffer("(?i)").append(dataSetStr).toString(), dataSetStr);

                // Only lines containing dataSet reach the temp file, so a grid's DataID assignment
                // is seen by the mapping pass only when that same line mentions dataSet, as in a
                // value like "dataSetEmp".
                if (fileTmpData.indexOf(dataSetStr) != -1) {
                    tmpBufferWriter.write(fileTmpData);
                    tmpBufferWriter.newLine();
                }
            }
            // The writer must be closed before the mapping pass reads the same file, or buffered
            // lines would not yet be on disk.
            tmpBufferWriter.close();
            fileBufferReader.close();

            // Grid 매핑 DataSet 정보 추출
            Map mappingInfoMap = getGridDataSetMappingInfoMap(tmpFileName);
            Map gridMap = null;
            List columnList = null;
            Iterator dataSetIte = mappingInfoMap.keySet().iterator();
            Iterator gridIte = null;

            // 선택된 파일 Buffer Reader
            fileBufferReader = new BufferedReader(new InputStreamReader(
                                    new FileInputStream(fileName),
                                    "euc-kr"), 1024);

            int lineNum = 0, startIdx = 0;
            String findDataSetStr = "";
            while ((fileData = fileBufferReader.readLine()) != null) {
                // Counted before any filtering, so it is the 1-based line number in the source
                // file.
                ++lineNum;
                fileTmpData = fileData.replaceAll("\t", " ")
                                .replaceAll(" ", "")
                                .replaceAll(new StringBuffer("(?i)").append(dataSetStr).toString(), dataSetStr);

                if (fileTmpData.indexOf(dataSetStr) != -1) {
                    startIdx = fileTmpData.indexOf(dataSetStr);
                    // Keeps the text from the first dataSet occurrence onward; later references on
                    // the same line are reached only through the split below.
                    findDataSetStr = fileTmpData.substring(startIdx);

                    // The dataSet name ends at the first dot after it; for
                    // "dataSetEmp.NameValue(...)" the name is dataSetEmp, and a line with no dot
                    // after dataSet is skipped.
                    startIdx = findDataSetStr.indexOf(".");
                    if (startIdx != -1) {
                        // dataSetStr로 시작하는 문자열가 Grid에 매핑된 DataSet인지 유무를 확인
                        findDataSetStr = findDataSetStr.substring(0, startIdx);
                        // Mapping keys hold only letters, digits and Hangul, so a name that passes
                        // this check contains no regex metacharacters and, in the split below,
                        // only the appended dot acts as a wildcard.
                        if (mappingInfoMap.containsKey(findDataSetStr)) {

                            // 데이터 정보 StringBuffer
                            dataSetStrLineSB.append(new StringBuffer("Line ").append(lineNum)
                                                        .append(" : ").append(fileTmpData).append("\n")
                                                        .toString());

                            // 데이터를 ".Mapped Grid Column Data" Split
                            String[] splitFileTmpData = fileTmpData.split(new StringBuffer(findDataSetStr).append(".").toString());

                            int columnStartIdx = 0, columnLastIdx = 0;
                            for (int idx=0; idx<splitFileTmpData.length; idx++) {
                                // A column is the text between ,\" and the next \"). The piece
                                // "NameValue(r,\"EMP_NO\")" yields EMP_NO. A piece with no \")
                                // after its ,\" gives no column.
                                columnStartIdx = splitFileTmpData[idx].indexOf(",\"");
                                columnLastIdx = splitFileTmpData[idx].indexOf("\")", columnStartIdx + 2);
                                if (columnStartIdx != -1 && columnLastIdx != -1) {
                                    // Every grid bound to this dataSet receives the same column,
                                    // so grids sharing a dataSet end up with identical lists,
                                    // duplicates kept until the report step.
                                    gridMap = (Map)mappingInfoMap.get(findDataSetStr);
                                    if (gridMap != null) {
                                        gridIte = gridMap.keySet().iterator();
                                        while (gridIte.hasNext()) {
                                            columnList = (List)gridMap.get(gridIte.next());
                                            columnList.add(splitFileTmpData[idx].substring(columnStartIdx+2, columnLastIdx));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            fileBufferReader.close();

            logTextSB.append("**********************************************************************************************\n");
            // Takes the text after the last slash, which works because run passes a portable path;
            // with no slash, lastIndexOf gives -1 and the whole path prints.
            logTextSB.append(new StringBuffer("** File Name : ")
                                .append(fileName.substring(fileName.lastIndexOf("/")+1))
                                .append("\n")
                                .toString());
            logTextSB.append("**\n");
            logTextSB.append("** DataSet & Grid Mapping 정보\n");
            logTextSB.append("**********************************************************************************************\n");

            // HashMap key order is unspecified, so dataSets and grids print in no fixed order.
            dataSetIte = mappingInfoMap.keySet().iterator();
            gridIte = null;
            String dataSetKey = null;
            String gridKey = null;
            while (dataSetIte.hasNext()) {
                dataSetKey = (String)dataSetIte.next();
                logTextSB.append(new StringBuffer("DataSet ID: ").append(dataSetKey).append("\n").toString());
                gridIte = ((Map)mappingInfoMap.get(dataSetKey)).keySet().iterator();
                while (gridIte.hasNext()) {
                    gridKey = (String)gridIte.next();
                    logTextSB.append(new StringBuffer("      - Grid: ").append(gridKey).append("\n").toString());
                }
                logTextSB.append("\n");
            }
            logTextSB.append("\n");
            logTextSB.append("**********************************************************************************************\n");
            logTextSB.append("** Grid Column 목록\n");
            logTextSB.append("**********************************************************************************************\n");

            dataSetIte = mappingInfoMap.keySet().iterator();
            gridIte = null;
            while (dataSetIte.hasNext()) {
                dataSetKey = (String)dataSetIte.next();
                gridMap = (Map)mappingInfoMap.get(dataSetKey);
                if (gridMap != null) {
                    gridIte = gridMap.keySet().iterator();
                    String gridName = null;
                    while (gridIte.hasNext()) {
                        gridName = (String)gridIte.next();
                        columnList = (List)gridMap.get(gridName);
                        logTextSB.append(new StringBuffer("** ").append(gridName).append("\n").toString());
                        // Produces a line like "gridEmp == dataSetEmp\t(EMP_NO, EMP_NM)" once the
                        // columns below are appended.
                        logTextSB.append(new StringBuffer("\t- Mapping Info : ")
                                            .append(gridName).append(" == ").append(dataSetKey).append("\t(").toString());
                        if (columnList != null) {
                            // Duplicates are removed through a HashSet, so columns print in the
                            // set's iteration order rather than source order; upper-casing happens
                            // after this step.
                            ArrayList columnListData = new ArrayList(new HashSet(columnList));
                            for (int idx=0; idx<columnListData.size(); idx++) {
                                if (idx == 0) {
                                    logTextSB.append(((String)columnListData.get(idx)).toUpperCase());
                                } else {
                                    logTextSB.append(new StringBuffer(", ").append(((String)columnListData.get(idx)).toUpperCase()).toString());
                                }
                            }
                            logTextSB.append(")\n");
                        }
                    }
                    logTextSB.append("\n");
                }
            }
            logTextSB.append("\n");
            logTextSB.append("**********************************************************************************************\n");
            logTextSB.append("** DataSet & Grid 데이터 조작부분\n");
            logTextSB.append("**********************************************************************************************\n");

            // Lines appear in source order, each with its whitespace-stripped text.
            logTextSB.append(dataSetStrLineSB.toString());
            logTextSB.append("\n");

        } catch (Exception e) {
            // The failing file is named both in the log and in the report text, so the view shows
            // which file failed.
            log.error(new StringBuffer("Exception 발생 FileName : ").append(fileName).toString());
            logTextSB.append(new StringBuffer("Exception 발생 FileName : ").append(fileName).append("\n").toString());
            e.printStackTrace();
        } finally {
            try{
                // A second close on BufferedReader or BufferedWriter does nothing, so these calls
                // matter only when an exception left a stream open, including the reader the
                // mapping method stored in the same field.
                if (fileBufferReader != null) {
                    fileBufferReader.close();
                }

                if (tmpBufferWriter != null) {
                    tmpBufferWriter.close();
                }

                // 임시파일 삭제
                File newTmpFile = new File(tmpFileName);
                if (newTmpFile != null) {
                    newTmpFile.delete();
                }
            } catch (IOException e) {
                log.error(new StringBuffer("Exception 발생 FileName : ").append(fileName).toString());
                e.printStackTrace();
            }
        }

        // This runs even after an exception; the view then shows the report built so far and the
        // error line.
        showConsoleView(logTextSB);
    }

    /**
     * Grid 별 매핑 DataSet 정보
     * <pre>
     * @param fileName
     * @throws Exception
     * </pre>
     * @return Map
     */
    private Map getGridDataSetMappingInfoMap(String fileName) throws Exception {
        // Reassigns the shared reader field, which lets execute's finally block close it if
        // parsing here throws.
        fileBufferReader = new BufferedReader(new InputStreamReader(
                                new FileInputStream(fileName),
                                "euc-kr"), 1024);

        // Grid명
        String gridName = null;
        // DataSet명
        String dataSetName = null;
        // DataSet별 Grid & Column 정보
        Map mappingInfoMap = new HashMap();
        Map gridMap = new HashMap();
        while ((fileData = fileBufferReader.readLine()) != null) {
            // On top of the whitespace and dataSet folding used in execute, any casing of
            // .DataID=" is folded to the canonical form; since the pattern's leading dot matches
            // any character, whatever precedes DataID is replaced by a dot.
            fileTmpData = fileData.replaceAll("\t", " ")
                            .replaceAll(" ", "")
                            .replaceAll(new StringBuffer("(?i)").append(targetStr).toString(), targetStr)
                            .replaceAll(new StringBuffer("(?i)").append(dataSetStr).toString(), dataSetStr);

            if (fileTmpData.indexOf(this.targetStr) != -1) {
                // split takes a regex whose leading dot matches any character; for
                // gridEmp.DataID="dataSetEmp"; the pieces are gridEmp and dataSetEmp";, and any
                // pieces past the second are ignored.
                String[] gridMappingDataSet = fileTmpData.split(this.targetStr);

                if (gridMappingDataSet.length > 1) {
                    // targetMatch removes everything except Hangul syllables, ASCII letters,
                    // digits and whitespace, so quotes, semicolons, underscores and brackets drop
                    // out: dataSetEmp"; becomes dataSetEmp and grid_emp becomes gridemp.
                    gridName = gridMappingDataSet[0].replaceAll(targetMatch, "");
                    dataSetName = gridMappingDataSet[1].replaceAll(targetMatch, "");
                    // A grid listed twice for one dataSet keeps a single list, while a grid bound
                    // to two dataSets appears under each of them.
                    if (mappingInfoMap.containsKey(dataSetName)) {
                        gridMap = (Map)mappingInfoMap.get(dataSetName);
                        if (!gridMap.containsKey(gridName)) {
                            gridMap.put(gridName,new ArrayList());
                        }
                    } else {
                        gridMap = new HashMap();
                        gridMap.put(gridName,new ArrayList());
                        mappingInfoMap.put(dataSetName, gridMap);
                    }
                }
            }
        }
        fileBufferReader.close();

        return mappingInfoMap;
    }

    /**
     * Console 화면 보여주기
     * <pre>
     * @param logTextSB Console Log
     * </pre>
     * @return void
     */
    public void showConsoleView(StringBuffer logTextSB) {
        try {
            ConsoleLogView consoleLogView = null;
            // Reuses the console view if the active page already holds it, otherwise opens it; the
            // cast expects the ID to belong to ConsoleLogView.
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            IViewPart view = page.findView(ConsoleLogView.ID);
            if (view == null) {
                consoleLogView = (ConsoleLogView)page.showView(ConsoleLogView.ID);
            } else {
                consoleLogView = (ConsoleLogView)view;
            }
            consoleLogView.showLogText(logTextSB.toString());
        } catch (PartInitException e) {
            // If the view cannot be opened, only the stack trace remains and the report text is
            // not shown.
            e.printStackTrace();
        }
    }
}
