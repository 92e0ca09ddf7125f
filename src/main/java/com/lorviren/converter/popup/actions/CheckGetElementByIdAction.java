/*
 * A workbench popup action that scans the single file selected in the active window for
 * getElementById calls and lists each double-quoted ID with its line number. run turns the
 * selection into a file path and hands it to execute. execute reads the file line by line, builds
 * a report in a buffer, and passes it to showConsoleView for display in ConsoleLogView. The reader
 * and current-line fields are instance state that every execute call reuses.
 */
package com.lorviren.converter.popup.actions;

import com.calremex.converter.view.ConsoleLogView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class CheckGetElementByIdAction implements IObjectActionDelegate {
    private Logger log = Logger.getLogger(CheckGetElementByIdAction.class);
    private Shell shell = null;
    
    /**
     * indexOf searches for this as plain text, but the case-folding replaceAll and split treat it
     * as a regular expression.
     */
    String targetStr = ".getElementById";
    /**
     * Anything outside Hangul syllables, ASCII letters, digits and whitespace is removed from a
     * captured ID. This strips the leading (" left over from the split.
     */
    String targetMatch = "[^가-힣xfe0-9a-zA-Z\\s]";
    private String fileData = "";
    private String fileTmpData = "";
    private BufferedReader fileBufferReader = null;

    public CheckGetElementByIdAction() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
     *      org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        shell = targetPart.getSite().getShell();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // 현재 워크벤치에서 선택한 파일하나만 가져오기 위한 작업
        // 먼저 현재 워그벤치의 윈도우 객체를 얻는다
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // 윈도우에서 선택서비스를 얻는다
        ISelectionService service = window.getSelectionService();

        IFile file = null;
        // The cast needs the current selection to be structured. An empty selection has a null
        // first element, which fails instanceof and ends the action with no output.
        IStructuredSelection structured = (IStructuredSelection) service.getSelection();
        if (structured.getFirstElement() instanceof IFile) {
            file = (IFile) structured.getFirstElement();
        } else {
            return;
        }

        // 워크벤치의 파일 객체로 부터 전체 파일 경로를 얻어서 검사 메서드로 전달한다.
        IPath path = file.getLocation();
        // The portable string uses '/' separators, which execute relies on when it cuts the file
        // name for the report header.
        execute(path.toPortableString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /**
     * 파일 중 getElementById 로 사용하는 ID가 있는지 찾아본다.
     * 
     * @param fileName
     */
    public void execute(String fileName) {
        List inputIdList = new ArrayList();
        StringBuffer logTextSB = new StringBuffer();

        try {
            // The file is decoded as EUC-KR with a 1024-character buffer.
            fileBufferReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(fileName), "euc-kr"), 1024);

            // Html 데이터 읽어오기
            int lineNum = 0;
            while ((fileData = fileBufferReader.readLine()) != null) {
                lineNum++;
                // Tabs become spaces and then every space is removed, so spacing inside a call
                // does not matter. Any casing of the method name is rewritten to the exact form
                // the next lines search for.
                fileTmpData = fileData.replaceAll("\t", " ")
                                      .replaceAll(" ", "")
                                      .replaceAll("(?i)" + targetStr, targetStr);

                if (fileTmpData.indexOf(targetStr) != -1) {
                    // Each call's argument text ends up at the start of the piece after it. The
                    // piece before the first call never qualifies unless it happens to start with
                    // (".
                    String[] splitFileTmpData = fileTmpData.split(targetStr);
                    
                    for (int idx = 0; idx < splitFileTmpData.length; idx++) {
                        // Only a double-quoted literal argument is taken. For getElementById(
                        // "myId" ); the piece is ("myId"); and the closing ") is at index 6.
                        // substring(0, 6) gives ("myId, and removing the excluded characters
                        // leaves myId.
                        if (splitFileTmpData[idx].startsWith("(\"")) {
                            int idLastIdx = splitFileTmpData[idx].indexOf("\")");
                            if (idLastIdx == -1) {
                                continue;
                            }
                            // Each entry ends in its own newline, so the report loop appends
                            // entries unchanged.
                            inputIdList.add(new StringBuffer().append("Line ")
                                    .append(lineNum)
                                    .append(" : ")
                                    .append(splitFileTmpData[idx].substring(0, idLastIdx).replaceAll(targetMatch, ""))
                                    .append("\n")
                                    .toString());
                        }
                    }
                }
            }
            fileBufferReader.close();

            logTextSB.append("**********************************************************************************************\n");
            // lastIndexOf returns -1 when the path has no slash, so the cut starts at 0 and keeps
            // the whole string.
            logTextSB.append(new StringBuffer().append("** File Name : ")
                    .append(fileName.substring(fileName.lastIndexOf("/") + 1))
                    .append("\n")
                    .toString());
            logTextSB.append("**\n");
            logTextSB.append("** JavaScript 사용중인 getElementById 확인\n");
            logTextSB.append("**********************************************************************************************\n");

            for (int idx = 0; idx < inputIdList.size(); idx++) {
                logTextSB.append(inputIdList.get(idx));
            }
        } catch (Exception e) {
            // The header is only written after the loop, so a failure while opening or reading
            // leaves a report holding just this line.
            log.error(new StringBuffer().append("Exception 발생 FileName : ").append(fileName).toString());
            logTextSB.append(new StringBuffer().append("Exception 발생 FileName : ").append(fileName).append("\n").toString());
            e.printStackTrace();
        } finally {
            try {
                // This covers the case where reading threw before the close after the loop was
                // reached.
                if (fileBufferReader != null) {
                    fileBufferReader.close();
                }
            } catch (IOException e) {
                log.error(new StringBuffer().append("Exception 발생 FileName : ").append(fileName).toString());
                e.printStackTrace();
            }
        }

        // View에 결과출력
        this.showConsoleView(logTextSB);
    }
    
    /**
     * View에 출력한다.
     * @param logTextSB
     */
    public void showConsoleView(StringBuffer logTextSB) {
        try {
            ConsoleLogView consoleLogView = null;
            // An already open view on the active page is reused; otherwise the view is opened.
            // Either way its whole text is replaced. If opening throws PartInitException, the
            // exception is only printed and nothing is shown.
            IWorkbenchPage page = PlatformUI.getWorkbench()
                                            .getActiveWorkbenchWindow()
                                            .getActivePage();
            IViewPart view = page.findView(ConsoleLogView.ID);
            if (view == null) {
                consoleLogView = (ConsoleLogView) page.showView(ConsoleLogView.ID);
            } else {
                consoleLogView = (ConsoleLogView) view;
            }
            consoleLogView.showLogText(logTextSB.toString());
        } catch (PartInitException e) {
            e.printStackTrace();
        }
    }
}
