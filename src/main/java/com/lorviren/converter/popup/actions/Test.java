/*
 * Runs CompareGauceDataSetColumnAction.execute outside the workbench on one fixed JSP file,
 * passing its path and a temporary path ending _TMP.jsp.
 */
package com.lorviren.converter.popup.actions;

public class Test {
	/**
	 * CompareGauceDataSetColumnAction 테스트 실행
	 * @param args
	 */
	public static void main(String[] args) {
		String fileName = "/Users/devuser/Dev/workspace/runtime-EclipseApplication/Test/RENT4012.jsp";
		String tmpFileName = "/Users/devuser/Dev/workspace/runtime-EclipseApplication/Test/RENT4012_TMP.jsp";
		
		CompareGauceDataSetColumnAction action = new CompareGauceDataSetColumnAction();
		action.execute(fileName, tmpFileName);
	}
}
