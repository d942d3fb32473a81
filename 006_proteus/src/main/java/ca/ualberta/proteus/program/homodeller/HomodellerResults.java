/*
 * Serializable holder for the outcome of one run: file names for results, log and output, the
 * template ID, percent homology, an error string and a success flag. Every field is plain get/set
 * with no checks, so nothing ties succeeded to errorString or to the file names.
 */
package ca.ualberta.proteus.program.homodeller;

import java.io.Serializable;

public class HomodellerResults implements Serializable {

  private String resultsFile;
  private String outputLogFile;
  /**
   * Starts at 0.0, so a result whose homology is never set reads as zero.
   */
  private double percentHomology = 0.0;
  private String templateID;
  private String errorString;
  private String outputFile;
  /**
   * Defaults to false until setSucceeded is called.
   */
  private boolean succeeded;

  public String getResultsFile() {
    return this.resultsFile;
  }

  public void setResultsFile(final String resultsFile) {
    this.resultsFile = resultsFile;
  }

  public double getPercentHomology() {
    return this.percentHomology;
  }

  public void setPercentHomology(final double percentHomology) {
    this.percentHomology = percentHomology;
  }

  public String getTemplateID() {
    return this.templateID;
  }

  public void setTemplateID(final String templateID) {
    this.templateID = templateID;
  }

  public String getOutputLogFile() {
    return this.outputLogFile;
  }

  public void setOutputLogFile(final String outputLogFile) {
    this.outputLogFile = outputLogFile;
  }

  public String getErrorString() {
    return this.errorString;
  }

  public void setErrorString(final String string) {
    this.errorString = string;
  }

  public String getOutputFile() {
    return outputFile;
  }

  public void setOutputFile(String outputFile) {
    this.outputFile = outputFile;
  }

  public boolean isSucceeded() {
    return succeeded;
  }

  public void setSucceeded(boolean succeeded) {
    this.succeeded = succeeded;
  }

}
