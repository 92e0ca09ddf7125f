/*
 * Scans a selected JSP file for IBSheet grids and shows a report in a console view. The report
 * lists the DataSets bound to each grid, the columns each grid declares, the columns the script
 * reads from each grid, and every source line containing sheet. run builds a temporary path beside
 * the source and calls execute. execute reads the source three times: first to copy
 * whitespace-stripped sheet lines into the temporary file, then to collect declared SaveName
 * columns, then to collect used columns. Between the second and third passes,
 * getIBSheetMappingInfoMap reads the temporary file and fills ibSheetDataSetMap, and the report
 * needs both. The reader, writer and line buffers are instance fields shared by both methods.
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
 * IBSheet를 비교해주는 기능
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CopyOfCompareIBSheetColumnAction implements IObjectActionDelegate{
	
	// 로그
	private Logger log = Logger.getLogger(CopyOfCompareIBSheetColumnAction.class);	
	// Shell
	private Shell shell = null; 
	// Target
	private String targetStr = "SetsheetAndDataSet";
	// Sheet String
	private String sheetStr = "sheet";
	// 특수 문자를 제외한 문자열 추출을 위해 사용
	private String targetMatch = "[^가-힣xfe0-9a-zA-Z\\s]"; 
	// IBSheet 이름별 매핑 DataSet 이름 (key)
	private Map ibSheetDataSetMap = null;
	// 파일의 데이터 
	private String fileData = "";
	// 임시 파일에 기록할 Text
	private String fileTmpData = "";
	// 임시 파일 생성을 위한 Writer
	private BufferedWriter tmpBufferWriter = null;
	// 파일을 읽어 오기 위한 Reader
	private BufferedReader fileBufferReader = null;	
	
	/**
	 * 기본 생성자
	 */
	public CopyOfCompareIBSheetColumnAction() {
	}

	/**
	 * 현재 active 된 Shell 저장
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        shell = targetPart.getSite().getShell();
	}

	/**
	 * 현재 선택 되어진 JSP 파일을 읽어서 기준 Grid 정보, 기준 Grid 와 연결된 DataSet 정보 출력
	 */
	public void run(IAction action) {
		// The selection comes from the active window's selection service, not from
		// selectionChanged, which keeps nothing.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// 현재 선택 되어진 파일 명을 추출 하기 위함
		ISelectionService service = window.getSelectionService();
		IStructuredSelection structured = (IStructuredSelection) service.getSelection();
		
		// 선택 되어진게 파일 일때 파일의 경로 및 임시 파일 경로로 분석 수행
		if (structured.getFirstElement() instanceof IFile){
			// Only the first selected element is analysed, and only when it is a workspace file.
			IFile file = (IFile) structured.getFirstElement();			
			IPath path = file.getLocation();			
			// The temporary copy sits in the same folder, named by replacing .jsp
			// case-insensitively with _TMP.jsp, e.g. RENT4012.jsp becomes RENT4012_TMP.jsp.
			String newFileFullPath = new StringBuffer(path.removeLastSegments(1).addTrailingSeparator().toOSString()).append(path.lastSegment().replaceAll("(?i).jsp", "_TMP.jsp")).toString();
			System.out.println(path.toPortableString());
			System.out.println(newFileFullPath);
			// The portable path uses forward slashes, which the report header relies on when it
			// cuts the name after the last /.
			execute(path.toPortableString(), newFileFullPath);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	
	}

	/**
	 * 주요 기능 수행
	 * @param fileName 파일명
	 * @param tmpFileName 파일 복사본 이름
	 */
	public void execute(String fileName , String tmpFileName){
		//통합된 DATASET 문을 담는 스트링 빌더
		StringBuffer dataSetStrLineSB = new StringBuffer();
		// 로그 메세지를 담는 스트링 빌더
		StringBuffer logTextSB = new StringBuffer();
		// Any failure, such as an InitIBSheet line with no comma, jumps to the catch, which
		// appends an error line so a partial report is still shown.
		try {			
			// 임시 파일 정보를 담기위함
			File newTmpFile = new File(tmpFileName);			
			// Written in EUC-KR, the same encoding getIBSheetMappingInfoMap uses to read it back.
			tmpBufferWriter = new BufferedWriter(new FileWriter(newTmpFile, Charset.forName("euc-kr")));
			fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"euc-kr"),1024);
			// 파일을 한 라인씩 읽는다.
			while ((fileData = fileBufferReader.readLine()) != null) {
				// The test is case-sensitive, so only lines holding lowercase sheet are copied;
				// any other casings on those lines are then normalised.
				if (fileData.indexOf(sheetStr) != -1) {
					// Removing every tab and space lets later matches such as varcols or
					// SetsheetAndDataSet(a,b) ignore source formatting.
					fileTmpData = fileData.replaceAll("\t", " ").replaceAll(" ",  "");
					// sheet 대소문자 동일하게 소문자로 바꿔 준다.
					fileTmpData = fileTmpData.replaceAll(new StringBuffer("(?i)").append(sheetStr).toString(), sheetStr);
					tmpBufferWriter.write(fileTmpData);
					tmpBufferWriter.newLine();						
				}
			}
			tmpBufferWriter.close();
			fileBufferReader.close();
			
			newTmpFile = new File(tmpFileName);			
			// Opened for appending, so the lines that getIBSheetMappingInfoMap reads below are kept.
			tmpBufferWriter = new BufferedWriter(new FileWriter(newTmpFile, true));
			fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"euc-kr"),1024);
			
			// isColumnObject is true from a var cols line until the next InitIBSheet line, and
			// ibSheetColMap maps each grid name to the SaveName values found in that span.
			boolean isColumnObject = false;
			String[] tempStrs = null;
			Map ibSheetColMap = new HashMap();
			List ibSheetColNameList = null;
			
			while ((fileData = fileBufferReader.readLine()) != null) {							
				fileTmpData = fileData.replaceAll("\t", " ").replaceAll(" ",  "");
				
				//IBSheet 컬럼 선언 시작
				if (fileTmpData.indexOf("varcols") != -1){
					isColumnObject = true;
					ibSheetColNameList = new ArrayList();
				} 
				
				//IBSheet 그리드 이름 추출 및 데이터 맵에 삽입
				if (isColumnObject && fileTmpData.indexOf("InitIBSheet") != -1){
					isColumnObject = false;
					// The grid name is the text between the first ( and the first comma, e.g.
					// InitIBSheet(mySheet,cols) gives mySheet.
					ibSheetColMap.put(fileTmpData.substring(fileTmpData.indexOf("(") + 1, fileTmpData.indexOf(",")), ibSheetColNameList);
				}

				if (isColumnObject){
					// e.g. {SaveName:"amt",Type:"Int"} splits in two and amt, the text up to the
					// next quote, is added; only the first SaveName on a line is taken.
					tempStrs = fileTmpData.split("SaveName:\"");
					if (tempStrs.length > 1){
						ibSheetColNameList.add(tempStrs[1].substring(0, tempStrs[1].indexOf("\"")));							
					}
					
				}
			}
			
			tmpBufferWriter.close();
			fileBufferReader.close();			
			
			//IBSheet, DataSet 맵핑 정보
			 Map mappingInfoMap = getIBSheetMappingInfoMap(tmpFileName);
			 List columnList = null;
			 Iterator ibsheetNameIte = mappingInfoMap.keySet().iterator();
			 Iterator dataSetIte = null;
			 
			 // The original file is read again so the report can show raw lines with their
			 // numbers.
			 fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"euc-kr"),1024);
			 int lineNum = 0;
			 int startIdx = 0;
			 int endIdx = 0;
			 String findIBSheetColumn = "";
			 String findIBSheet = "";
			 // 파일을 한 라인씩 읽는다.
			 while ((fileData = fileBufferReader.readLine()) != null) {
					lineNum++;
					// sheet 가 들어가 있는 라인만 필요 하기 때문에 sheet 가 위치 하지 않은 라인은 패스 한다.
					if (fileData.indexOf(sheetStr) != -1) {
						// Every line with lowercase sheet is kept verbatim with its 1-based
						// number, whether or not a column is found on it.
						dataSetStrLineSB.append(new StringBuffer("Line ").append(lineNum).append(" : ").append(fileData).append("\n").toString());
						fileTmpData = fileData.replaceAll("\t", " ").replaceAll(" ",  "");
						// sheet 대소문자 동일하게 소문자로 바꿔 준다.
						fileTmpData = fileTmpData.replaceAll(new StringBuffer("(?i)").append(sheetStr).toString(), sheetStr);
						startIdx = fileTmpData.indexOf(sheetStr);
						endIdx = fileTmpData.indexOf(".");
						// SheetColumn 추출
						if ((startIdx > -1) && (endIdx > startIdx)){
							// Each piece is searched for the first quoted text after its first
							// dot, e.g. sheet1.GetCellValue(r,"amt") splits into an empty piece
							// and 1.GetCellValue(r,"amt"), giving amt; pieces lacking a dot or
							// closing quote give "" and are skipped.
							tempStrs = fileTmpData.split(sheetStr);
							for (int idx = 0; idx < tempStrs.length; idx++){								
								findIBSheetColumn = returnIndexOfRightStr(tempStrs[idx], ".");
								findIBSheetColumn = returnIndexOfRightStr(findIBSheetColumn, "\"");
								findIBSheetColumn = returnIndexOfLeftStr(findIBSheetColumn, "\"");							
								if (!"".equals(findIBSheetColumn)){
									//sheet 추출
									findIBSheet = returnIndexOfRightStr(fileTmpData, sheetStr, 0);
									findIBSheet = returnIndexOfLeftStr(findIBSheet, ".");
									
									// Columns of grids absent from the mapping are dropped;
									// duplicates are kept here and removed when printed.
									if (mappingInfoMap.containsKey(findIBSheet)){
										columnList = (List) mappingInfoMap.get(findIBSheet);
										columnList.add(findIBSheetColumn);// 추출한 컬럼 삽입
									}

								}
							}
						} 
					}
			 }
			 
			 fileBufferReader.close();
			 
			 
			 logTextSB.append("**********************************************************************************************\n");
			 logTextSB.append(new StringBuffer("** File Name : ").append(fileName.substring(fileName.lastIndexOf("/") + 1)).append("\n").toString());
			 logTextSB.append("**\n");
			 logTextSB.append("** IBSheet & DataSet Mapping 정보\n");
			 logTextSB.append("**********************************************************************************************\n");
			 
			 ibsheetNameIte = mappingInfoMap.keySet().iterator();
			 dataSetIte = null;			 
			 while (ibsheetNameIte.hasNext()) {
				 String ibSheetKey = (String) ibsheetNameIte.next();
				 logTextSB.append(new StringBuffer("IBSheet ID: ").append(ibSheetKey).append("\n").toString());
				 // Both maps get the same keys in getIBSheetMappingInfoMap, so each grid finds a
				 // map whose keys are its DataSet names.
				 dataSetIte = ((Map) ibSheetDataSetMap.get(ibSheetKey)).keySet().iterator();
				 while (dataSetIte.hasNext()){
					 String dataSetkey = (String) dataSetIte.next();
					 logTextSB.append(new StringBuffer("      - DataSet: ").append(dataSetkey).append("\n").toString());					 
				 }
				 logTextSB.append("\n");
			 }			 
			 logTextSB.append("**********************************************************************************************\n");
			 logTextSB.append("** IBSheet 선언된 컬럼 정보\n");
			 logTextSB.append("**********************************************************************************************\n");
			 ibsheetNameIte = ibSheetColMap.keySet().iterator();
			 dataSetIte = null;	
			 for (;ibsheetNameIte.hasNext();){
				 String ibSheetGridName = (String) ibsheetNameIte.next();
				 logTextSB.append(new StringBuffer("IBSheet ID: ").append(ibSheetGridName).append("\n").toString());
				 ibSheetColNameList = (List) ibSheetColMap.get(ibSheetGridName);
				 for (int idx = 0; idx < ibSheetColNameList.size(); idx++){
					 if (idx == 0){
						 logTextSB.append(new StringBuffer("      - ").append(((String) ibSheetColNameList.get(idx)).toUpperCase()).toString());
					 } else {
						 logTextSB.append(new StringBuffer(", ").append(((String) ibSheetColNameList.get(idx)).toUpperCase()).toString());
					 }
				 }
				 logTextSB.append("\n");
			 }
			 logTextSB.append("**********************************************************************************************\n");
			 logTextSB.append("** IBSheet 사용중 컬럼 정보\n");
			 logTextSB.append("**********************************************************************************************\n");
			 ibsheetNameIte = mappingInfoMap.keySet().iterator();
			 dataSetIte = null;			 
			 for (;ibsheetNameIte.hasNext();) {
				 String ibSheetGridName = (String) ibsheetNameIte.next();
				 logTextSB.append(new StringBuffer("IBSheet ID: ").append(ibSheetGridName).append("\n").toString());
				 ibSheetColNameList = (List) mappingInfoMap.get(ibSheetGridName);
				 if (ibSheetColNameList != null){
					 // 중복 컬럼 제거
					 ArrayList columnListData = new ArrayList(new HashSet(ibSheetColNameList));
					 
					 // The HashSet removes duplicates case-sensitively before upper-casing, so amt
					 // and AMT both print as AMT, and the order follows the set, not the source.
					 for (int idx = 0; idx < columnListData.size(); idx++) {

						 if (idx == 0) {
							 logTextSB.append(new StringBuffer("      - ").append(((String) columnListData.get(idx)).toUpperCase()).toString());
						 } else {
							 logTextSB.append(new StringBuffer(", ").append(((String) columnListData.get(idx)).toUpperCase()).toString());
						 }
					 }
				 }
				 logTextSB.append("\n");
			 }
			 
			 logTextSB.append("\n");
			 logTextSB.append("**********************************************************************************************\n");
			 logTextSB.append("** DataSet & Grid 데이터 조작부분\n");
			 logTextSB.append("**********************************************************************************************\n");
			 logTextSB.append(dataSetStrLineSB.toString());
			 logTextSB.append("\n");
		} catch (Exception e) {
			log.error(new StringBuffer("Exception 발생 FileName : ").append(fileName).toString());
			logTextSB.append(new StringBuffer("Exception 발생 FileName : ").append(fileName).append("\n").toString());
			e.printStackTrace();						
		} finally {
			// Closing again releases streams left open when an exception interrupted a pass; the
			// temporary file is deleted on success and failure alike.
			try {
				if (fileBufferReader != null) {
					fileBufferReader.close();
				}
				if (tmpBufferWriter != null) {
					tmpBufferWriter.close();
				}
						
				File newTmpFile = new File(tmpFileName);
				if (newTmpFile != null) {
					newTmpFile.delete();
				}

			} catch (IOException e) {
				log.error(new StringBuffer("Exception 발생 FileName : ").append(fileName).toString());
				e.printStackTrace();				
			}
		}
		// Runs after the finally, so a failed analysis still shows its partial report.
		showConsoleView(logTextSB);
	}
	

	
	/**
	 * 임시 파일에서 IBSheet 이름별 맵핑 정보 추출
	 */
	private Map getIBSheetMappingInfoMap(String fileName) throws Exception {
		// Reassigns the shared fileBufferReader field; execute opens a fresh reader only after
		// this returns.
		fileBufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"euc-kr"),1024);
		String ibSheetname = null; 
		Map mappingInfoMap = new HashMap(); 
		ibSheetDataSetMap = new HashMap();
		 while ((fileData = fileBufferReader.readLine()) != null) {
			 fileTmpData = fileData.replaceAll("\t", " ").replaceAll(" ",  "");
			 // Any casing of the call keyword is normalised to targetStr, which already spells
			 // sheet in lowercase, so the next replace leaves it matching.
			 fileTmpData = fileTmpData.replaceAll(new StringBuffer("(?i)").append(targetStr).toString(), targetStr);
			 // sheet 대소문자 동일하게 소문자로 바꿔 준다.
			 fileTmpData = fileTmpData.replaceAll(new StringBuffer("(?i)").append(sheetStr).toString(), sheetStr);
			 if (fileTmpData.indexOf(targetStr) != -1){
				 //그리드와 Mapping Dataset 이름 배열
				 String[] gridMappingDataSet = fileTmpData.replaceAll(targetStr, "").split(",");
				 // With no comma, the grid name from the previous matching line is reused, or null
				 // on the first one.
				 if (gridMappingDataSet.length > 1){
					 // 그리드 이름 선언
					 ibSheetname = gridMappingDataSet[0].replaceAll(targetMatch, ""); 
				 } 
				 // Each grid gets one column list, filled by the third pass of execute, and one
				 // map whose keys hold its DataSets without duplicates.
				 if (!mappingInfoMap.containsKey(ibSheetname)){
					mappingInfoMap.put(ibSheetname, new ArrayList());
					ibSheetDataSetMap.put(ibSheetname, new HashMap());
				 }
				 // The DataSet after the comma is listed under its grid in the mapping report.
				 if (gridMappingDataSet.length > 1){
					 ((Map) ibSheetDataSetMap.get(ibSheetname)).put(gridMappingDataSet[1].replaceAll(targetMatch, ""), null);
				 }
			}
		 }
		 fileBufferReader.close();
		 return mappingInfoMap;
	}	
	/**
	 * 분석된 결과를 로그 콘솔에 출력
	 * @param logTextSB
	 */
	public void showConsoleView(StringBuffer logTextSB){ 
		try {
			ConsoleLogView consoleLogView = null;
			// Reuses the console view if open, otherwise opens it; if opening fails the exception
			// is printed and no report appears.
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IViewPart view = page.findView(ConsoleLogView.ID);
			if ( view == null ) {
				consoleLogView = (ConsoleLogView) page.showView(ConsoleLogView.ID);
			} else {
				consoleLogView = (ConsoleLogView)view;
			}			
			consoleLogView.showLogText(logTextSB.toString());
		} catch (PartInitException e) {			
			e.printStackTrace();
		}
	}	
	
	// indexOf 수행시 1을 더하기 위함
	private String returnIndexOfRightStr(String tmpStr, String indexOfStr){
		// An offset of 1 drops a one-character delimiter from the result.
		return returnIndexOfRightStr(tmpStr, indexOfStr, 1);
	}
	
	// Returns the text starting addIdx characters into the first match, or "" when there is none,
	// e.g. ("ab.cd", ".", 1) gives cd.
	private String returnIndexOfRightStr(String tmpStr, String indexOfStr, int addIdx){
		if (tmpStr.indexOf(indexOfStr) > -1){
			return tmpStr.substring(tmpStr.indexOf(indexOfStr) + addIdx);
		}
		return "";
	}
	
	// Returns the text before the first match, or "" rather than the whole input when there is
	// none, e.g. ("amt\")", "\"") gives amt.
	private String returnIndexOfLeftStr(String tmpStr, String indexOfStr){
		if (tmpStr.indexOf(indexOfStr) > -1){
			return tmpStr.substring(0, tmpStr.indexOf(indexOfStr));
		}
		return "";
	}	
	 
}
