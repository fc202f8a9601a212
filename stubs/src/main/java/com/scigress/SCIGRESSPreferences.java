// Stand-in for the workbench's preferences (host class): each getter reads the Java system property named like it
// without "get"/"is"; unset gives null, false or 0.
package com.scigress;

public class SCIGRESSPreferences {

	public static String getADFExePath() { return System.getProperty("ADFExePath"); }

	public static String getADFViewerPath() { return System.getProperty("ADFViewerPath"); }

	public static String getCAChePath() { return System.getProperty("CAChePath"); }

	public static String getMOPACExePath() { return System.getProperty("MOPACExePath"); }

	public static String getMpiExecPath() { return System.getProperty("MpiExecPath"); }

	public static String getMPICH2ExecutablePath() { return System.getProperty("MPICH2ExecutablePath"); }

	public static String getDeePMDCondaEnvironment() { return System.getProperty("DeePMDCondaEnvironment"); }

	public static String getDeePMDCondaEval() { return System.getProperty("DeePMDCondaEval"); }

	public static String getDeePMDDockerImageName() { return System.getProperty("DeePMDDockerImageName"); }

	public static String getLAMMPSDockerImageName() { return System.getProperty("LAMMPSDockerImageName"); }

	public static String getLAMMPSExePath() { return System.getProperty("LAMMPSExePath"); }

	public static int getLAMMPSGPUCount() { return Integer.getInteger("LAMMPSGPUCount", 0); }

	public static String getLAMMPSHeaderScriptPath() { return System.getProperty("LAMMPSHeaderScriptPath"); }

	public static String getLAMMPSHomePath() { return System.getProperty("LAMMPSHomePath"); }

	public static boolean isLAMMPSinDocker() { return Boolean.getBoolean("LAMMPSinDocker"); }

	public static boolean isLAMMPSonWSL() { return Boolean.getBoolean("LAMMPSonWSL"); }

	public static String getQuantumESPRESSOBinPath() { return System.getProperty("QuantumESPRESSOBinPath"); }

	public static String getQuantumESPRESSOHeaderScriptPath() { return System.getProperty("QuantumESPRESSOHeaderScriptPath"); }

	public static boolean isUseWSLQuantumESPRESSO() { return Boolean.getBoolean("UseWSLQuantumESPRESSO"); }
}
