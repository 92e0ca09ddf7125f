/*
 * Scans a JSP file picked in the workbench for IBSheet grids and shows a report in a console view,
 * listing the columns each grid declares and the columns it uses. run builds a sibling _TMP.jsp
 * path and passes both paths to execute, which reads the source three times. The first pass copies
 * whitespace-stripped sheet and dataSet lines into the temp file, where getIBSheetMappingInfoMap
 * finds the grid names given in SetsheetAndDataSet calls. The second pass gathers the SaveName
 * values of each grid between a varcols line and an InitIBSheet line. The third pass collects the
 * quoted column names used after sheet references and records the sheet and dataSet lines with
 * their line numbers. The reader, writer and current-line fields are shared with
 * getIBSheetMappingInfoMap, and the temp file is deleted before the report is shown.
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

public class CompareIBSheetColumnAction implements IObjectActionDelegate {
	private Logger log = Logger.getLogger(CompareIBSheetColumnAction.class);
	private Shell shell = null;
	/**
	 * Call name searched for in the stripped text; its first argument, cleaned with targetMatch,
	 * becomes a grid-name key.
	 */
	private String targetStr = "SetsheetAndDataSet";
	private String dataSetStr = "dataSet";
	private String sheetStr = "sheet";
	/**
	 * Negated character class whose matches are removed from a grid name, keeping Hangul
	 * syllables, ASCII letters, digits and whitespace, so "(sheet1" becomes "sheet1".
	 */
	private String targetMatch = "[^가-힣xfe0-9a-zA-Z\\s]";
	/**
	 * Current raw line and its normalized form, kept as fields that every read loop, including the
	 * one in getIBSheetMappingInfoMap, overwrites.
	 */
	private String fileData = "";
	private String fileTmpData = "";
	/**
	 * Streams are fields so the finally block in execute can close whichever one was opened last,
	 * including the reader assigned by getIBSheetMappingInfoMap.
	 */
	private BufferedWriter tmpBufferWriter = null;
	private BufferedReader fileBufferReader = null;

	public CompareIBSheetColumnAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ISelectionService selectionService = window.getSelectionService();
		// The cast assumes a structured selection; only the first element is examined, and a
		// selection that is not a file does nothing.
		IStructuredSelection structured = (IStructuredSelection) selectionService.getSelection();
		if (structured.getFirstElement() instanceof IFile){
			IFile file = (IFile)structured.getFirstElement();
			IPath path = file.getLocation();
			// The temp file sits beside the source; the case-insensitive pattern turns Main.JSP
			// into Main_TMP.jsp.
			String newFileFullPath = new StringBuffer(path.removeLastSegments(1).addTrailingSeparator().toOSString()).append(path.lastSegment().replaceAll("(?i).jsp", "_TMP.jsp")).toString();
			// The portable path uses "/" separators, which execute relies on when it cuts out the
			// file name for the report header.
			execute(path.toPortableString(), newFileFullPath);
		}
	}
	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	public void execute(String fileName, String tmpFileName){
		
		String findIBSheetColumn = "";
		String findIBSheet = "";
		String ibSheetGridName = null;
		String useColName = null;
		
		List<String> mappingColList = null;
		List<String> ibSheetColNameList = null;
		ArrayList<String> useColListData = null;
		List<String> initColListData = null;
		
		StringBuffer ibSheetStrLineSB = new StringBuffer();
		StringBuffer dataSetStrLineSB = new StringBuffer();
		StringBuffer logTextSB = new StringBuffer();
		
		// mappingInfoMap maps grids named in SetsheetAndDataSet to the columns they use;
		// ibSheetColMap maps grids named in InitIBSheet to their declared SaveNames.
		Map<String, List<String>> mappingInfoMap = null;
		Map<String, List<String>> ibSheetColMap = null;
		Iterator<String> mappingInfoIte = null;
		
		try {
			//임시파일 생성
			File newTmpFile = new File(tmpFileName);
			tmpBufferWriter = new BufferedWriter(new FileWriter(newTmpFile, Charset.forName("euc-kr")));
			//입력 파일 읽음
			fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "euc-kr"), 1024);
			// First pass: tabs and spaces are removed and sheet and dataSet are case-normalized,
			// but a line is copied only when its raw text contains exactly "sheet" or "dataSet".
			while ((fileData = fileBufferReader.readLine()) != null) {
				//파일에서 임시 파일에 저장
				fileTmpData = fileData.replaceAll("\t", " ")
						.replaceAll(" ", "")
						.replaceAll(new StringBuffer("(?i)").append(sheetStr).toString(), sheetStr)
						.replaceAll(new StringBuffer("(?i)").append(dataSetStr).toString(), dataSetStr);
				if (fileData.indexOf(sheetStr) != -1 || fileData.indexOf(dataSetStr) != -1){
					tmpBufferWriter.write(fileTmpData);
					tmpBufferWriter.newLine();
				}
			}
			tmpBufferWriter.close();
			fileBufferReader.close();
			
			//SetsheetAndDataSet 설정에서 Grid ID별 맵핑정보 획득
			mappingInfoMap = getIBSheetMappingInfoMap(tmpFileName);

			mappingColList = null;
			mappingInfoIte = mappingInfoMap.keySet().iterator();
			
			//다시 임시파일 생성
			newTmpFile = new File(tmpFileName);
			// Reopening truncates the temp file; this second pass writes nothing to it.
			tmpBufferWriter = new BufferedWriter(new FileWriter(newTmpFile));
			//다시 파일 읽음
			fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "euc-kr"), 1024);
			
			boolean isColumnObject = false;
			String [] tempStrs = null;
			ibSheetColMap = new HashMap<String, List<String>>();
			ibSheetColNameList = null;
			
			// Second pass: a varcols line opens a new SaveName list, and the next InitIBSheet line
			// files it under the text between its first "(" and first ","; for example,
			// InitIBSheet(mySheet,cols) gives mySheet.
			while ((fileData = fileBufferReader.readLine()) != null) {
				fileTmpData = fileData.replaceAll("\t", " ").replaceAll(" ", "");
				if (fileTmpData.indexOf("varcols") != -1){
					isColumnObject = true;
					ibSheetColNameList = new ArrayList<String>();
				}
				// The flag is cleared before the SaveName check, so SaveNames on the varcols line
				// are collected but those on the InitIBSheet line are not.
				if (isColumnObject && fileTmpData.indexOf("InitIBSheet") != -1){
					isColumnObject = false;
					ibSheetColMap.put(fileTmpData.substring(fileTmpData.indexOf("(")+1, fileTmpData.indexOf(",")), ibSheetColNameList);
				}
				
				if (isColumnObject){
					// For SaveName:"EMP_NO",Type:... the second piece starts with EMP_NO", and the
					// name runs up to that closing quote.
					tempStrs = fileTmpData.split("SaveName:\"");
					if (tempStrs.length > 1){
						ibSheetColNameList.add(tempStrs[1].substring(0, tempStrs[1].indexOf("\"")));
					}
				}
			}
			tmpBufferWriter.close();
			fileBufferReader.close();

			//다시 파일 읽음
			fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "euc-kr"), 1024);
			
			int lineNum = 0;
			int startIdx = 0;
			int endIdx = 0;
			
			// Third pass over the source, with 1-based line numbers for the report.
			while ((fileData = fileBufferReader.readLine()) != null) {
				lineNum++;
				if (fileData.indexOf(sheetStr) != -1){
					ibSheetStrLineSB.append(new StringBuffer("Line ").append(lineNum).append(" : ").append(fileData).append("\n").toString());
					
					fileTmpData = fileData.replaceAll("\t", " ")
								.replaceAll(" ", "")
								.replaceAll(new StringBuffer("(?i)").append(sheetStr).toString(), sheetStr);
					
					startIdx = fileTmpData.indexOf(sheetStr);
					endIdx = fileTmpData.indexOf(".");
					
					// Only a line whose first "." comes after its first "sheet" is parsed for
					// column names.
					if (startIdx > -1 && endIdx > startIdx){
						tempStrs = fileTmpData.split(sheetStr);
						for (int idx = 0 ; idx < tempStrs.length ; idx++){
							// Each piece yields the first quoted text after its first dot:
							// 1.GetCellValue(r,"EMP_NO") becomes GetCellValue(r,"EMP_NO"), then
							// EMP_NO"), then EMP_NO; a piece without a dot or without a quote pair
							// gives "".
							findIBSheetColumn = returnIndexOfRightStr(tempStrs[idx], ".");
							findIBSheetColumn = returnIndexOfRightStr(findIBSheetColumn, "\"");
							findIBSheetColumn = returnIndexOfLeftStr(findIBSheetColumn, "\"");
							
							if (!"".equals(findIBSheetColumn)){
								// The grid is taken from the line's first "sheet" up to the next
								// dot, for example sheet1, so every column found on one line is
								// filed under that one grid.
								findIBSheet = returnIndexOfRightStr(fileTmpData, sheetStr, 0);
								findIBSheet = returnIndexOfLeftStr(findIBSheet, ".");
								
								// Columns of grids never named in SetsheetAndDataSet are dropped;
								// duplicates are kept here and removed in the report.
								if (mappingInfoMap.containsKey(findIBSheet)){	
									mappingColList = mappingInfoMap.get(findIBSheet);
									mappingColList.add(findIBSheetColumn);
								}								
							}
						}
					}
				}else{
					// A dataSet line is recorded only when it contains no "sheet" and does contain
					// "(".
					if (fileData.indexOf(dataSetStr) != -1 && fileData.indexOf("(") != -1){
						dataSetStrLineSB.append(new StringBuffer("Line ").append(lineNum).append(" : ").append(fileData).append("\n").toString());
					}
				}
			}
			fileBufferReader.close();

			logTextSB.append("**********************************************************************************************\n");
			// Keeps only the text after the last "/", which matches the portable path passed by
			// run.
			logTextSB.append(new StringBuffer("** File Name : ").append(fileName.substring(fileName.lastIndexOf("/")+1)).append("\n").toString());
			logTextSB.append("**\n");
			logTextSB.append("** IBSheet 선언된 컬럼 정보\n");
			logTextSB.append("**********************************************************************************************\n");
			
			// Grids are listed in HashMap key order, not in source order.
			mappingInfoIte = ibSheetColMap.keySet().iterator();
			while(mappingInfoIte.hasNext()){
				ibSheetGridName = mappingInfoIte.next();
				logTextSB.append(new StringBuffer("IBSheet ID: ").append(ibSheetGridName).append("\n").toString());
				ibSheetColNameList = ibSheetColMap.get(ibSheetGridName);
				// Names are uppercased; the first gets the "      - " prefix and the rest are
				// joined with ", ".
				for (int idx = 0 ; idx < ibSheetColNameList.size() ; idx++){
					if (idx == 0){
						logTextSB.append(new StringBuffer("      - ").append(ibSheetColNameList.get(idx).toUpperCase()).toString());
					}else{
						logTextSB.append(new StringBuffer(", ").append(ibSheetColNameList.get(idx).toUpperCase()).toString());
						
					}
				}
				logTextSB.append("\n");
			}
			logTextSB.append("\n");
			
			logTextSB.append("**********************************************************************************************\n");
			logTextSB.append("** IBSheet 사용중 컬럼 정보\n");
			logTextSB.append("**********************************************************************************************\n");
			
			mappingInfoIte = mappingInfoMap.keySet().iterator();
			boolean isDeclaredColumn = false;
			while(mappingInfoIte.hasNext()){
				ibSheetGridName = mappingInfoIte.next();
				logTextSB.append(new StringBuffer("IBSheet ID: ").append(ibSheetGridName).append("\n").toString());
				ibSheetColNameList = mappingInfoMap.get(ibSheetGridName);
				if (ibSheetColNameList != null){
					// The HashSet drops repeated uses but loses their order. Used names are
					// compared with declared SaveNames ignoring case, and "(X)" marks a used
					// column the grid does not declare, every one of them if it declares none.
					useColListData = new ArrayList<String>(new HashSet<String>(ibSheetColNameList));
					initColListData = ibSheetColMap.get(ibSheetGridName);
					for (int idx = 0 ; idx < useColListData.size() ; idx++){
						isDeclaredColumn = false;
						useColName = useColListData.get(idx).toUpperCase();
						for (int jdx = 0 ; initColListData != null && jdx < initColListData.size() ; jdx++){
							if (useColName.equalsIgnoreCase(initColListData.get(jdx))){
								isDeclaredColumn = true;
								break;
							}
						}
						if (!isDeclaredColumn){
							useColName = new StringBuffer(useColName).append("(X)").toString();
						}
						if (idx == 0){
							logTextSB.append(new StringBuffer("      - ").append(useColName).toString());
						}else{
							logTextSB.append(new StringBuffer(", ").append(useColName).toString());
						}
					}
				}
				logTextSB.append("\n");
			}
			logTextSB.append("\n");
			
			logTextSB.append("**********************************************************************************************\n");
			logTextSB.append("** DataSet 데이터 조작부분\n");
			logTextSB.append("**********************************************************************************************\n");
			logTextSB.append(dataSetStrLineSB.toString());
			logTextSB.append("\n");
			logTextSB.append("\n");
			
			logTextSB.append("**********************************************************************************************\n");
			logTextSB.append("** IBSheet 데이터 조작부분\n");
			logTextSB.append("**********************************************************************************************\n");
			logTextSB.append(ibSheetStrLineSB.toString());
			logTextSB.append("\n");
			
		} catch (Exception e) {
			log.error(new StringBuffer("Exception 발생 FileName : ").append(fileName).toString());
			logTextSB.append(new StringBuffer("Exception 발생 FileName : ").append(fileName).append("\n").toString());
			e.printStackTrace();
		}finally{
			// Closing a stream the main path already closed has no further effect, so these calls
			// are only needed after a failure part way through.
			try {
				if (fileBufferReader != null){
					fileBufferReader.close();
				}
				if (tmpBufferWriter != null){
					tmpBufferWriter.close();
				}

				// The temp file is removed even after a failure, and the report built so far is
				// still shown, followed by the error line.
				File newTmpFile = new File(tmpFileName);
				if (newTmpFile != null){
					newTmpFile.delete();
				}
			} catch (IOException e) {
				log.error(new StringBuffer("Exception 발생 FileName : ").append(fileName).toString());
				e.printStackTrace();
			}
		}
		
		//콘솔 뷰에 표시
		showConsoleView(logTextSB);
	}
	
	/**
	 * For SetsheetAndDataSet(sheet1,ds1), removing the call name leaves (sheet1,ds1), and its
	 * first comma piece "(sheet1" becomes the key sheet1; a repeated grid keeps its one list.
	 */
	private Map<String, List<String>> getIBSheetMappingInfoMap(String fileName) throws Exception{
		// Overwrites the shared reader field, so if this method throws, execute's finally block
		// closes this reader.
		fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "euc-kr"), 1024);
		String[] gridMappingDataSet = null;
		String ibSheetname = null;
		Map<String, List<String>> mappingInfoMap = new HashMap<String, List<String>>();
		
		while ((fileData = fileBufferReader.readLine()) != null) {
			fileTmpData = fileData.replaceAll("\t", " ")
					.replaceAll(" ", "")
					.replaceAll(new StringBuffer("(?i)").append(targetStr).toString(), targetStr)
					.replaceAll(new StringBuffer("(?i)").append(sheetStr).toString(), sheetStr);
			if (fileTmpData.indexOf(targetStr) != -1){
				gridMappingDataSet = fileTmpData.replaceAll(targetStr, "").split(",");
				if (gridMappingDataSet.length > 1){
					ibSheetname = gridMappingDataSet[0].replaceAll(targetMatch, "");
				}
				if (!mappingInfoMap.containsKey(ibSheetname)){
					mappingInfoMap.put(ibSheetname, new ArrayList<String>());
				}
			}
		}
		fileBufferReader.close();
		
		return mappingInfoMap;
	}

	/**
	 * Reuses the console view if it is open on the active page, otherwise opens it, then passes it
	 * the whole report; a PartInitException is only printed.
	 */
	public void showConsoleView(StringBuffer logTextSB) {
		try {
	        ConsoleLogView consoleLogView = null;
	        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	        IViewPart view = page.findView(ConsoleLogView.ID);
	        if (view == null) {
	            consoleLogView = (ConsoleLogView)page.showView(ConsoleLogView.ID);
	        } else {
	            consoleLogView = (ConsoleLogView)view;
	        }
	        consoleLogView.showLogText(logTextSB.toString());
	    } catch (PartInitException e) {
	        e.printStackTrace();
	    }
	}
	
	private String returnIndexOfRightStr(String tmpStr, String indexOfStr){
		return returnIndexOfRightStr(tmpStr, indexOfStr, 1);
	}
	
	/**
	 * An addIdx of 1 skips a one-character marker and 0 keeps it: ("ab.cd", ".", 1) gives "cd",
	 * and ("xsheet1.a", "sheet", 0) gives "sheet1.a"; a missing marker gives "".
	 */
	private String returnIndexOfRightStr(String tmpStr, String indexOfStr, int addIdx){
		if (tmpStr.indexOf(indexOfStr) > -1){
			return tmpStr.substring(tmpStr.indexOf(indexOfStr)+addIdx);
		}else{
			return "";
		}
	}
	
	/**
	 * Returns the text before the first marker, or "" when the marker is absent, so a value with
	 * only an opening quote yields no column.
	 */
	private String returnIndexOfLeftStr(String tmpStr, String indexOfStr){
		if (tmpStr.indexOf(indexOfStr) > -1){
			return tmpStr.substring(0, tmpStr.indexOf(indexOfStr));
		}else{
			return "";
		}
	}
}
