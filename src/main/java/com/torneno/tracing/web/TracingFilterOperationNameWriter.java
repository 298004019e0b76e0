/*
 * Derives a short span operation name from a request's servlet path. The path is split on "/" and
 * fixed segment positions are checked in order for task, sites and design; after that any webapi
 * segment is checked. The first rule that applies adds labels, which are joined with " - ". If the
 * path is null or no rule adds a label, the HTTP method becomes the name. Labels come only from
 * constants or from a path segment that passes the allow-list, so other path text never reaches
 * the name.
 */
package com.torneno.tracing.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class TracingFilterOperationNameWriter {
  private TracingFilterOperationNameWriter() {}

  private static final String TASK_NAME = "task";
  private static final String TEMPO_NAME = "D6JMim";
  private static final String DESIGN_NAME = "design";
  private static final String SITES_NAME = "sites";
  private static final String TEMPO_OR_SITES = "Tempo/Sites";

  /**
   * Matching is exact and case-sensitive. A value that passes is capitalized on output, for
   * example "recordType" becomes "RecordType".
   */
  private static final Set<String> ALLOWED_OPERATIONS = Collections.unmodifiableSet(
      new HashSet<String>(Arrays.asList(
          "action",
          "actions",
          DESIGN_NAME,
          "news",
          "records",
          "recordType",
          "reports",
          "report",
          "tasks",
          "webapi"
      )));

  public static String getOperationName(final HttpServletRequest httpRequest) {
    String servletPath = httpRequest.getServletPath();

    List<String> operationBuilder = new ArrayList<String>();

    if(servletPath == null) {
      return httpRequest.getMethod();
    }

    // A leading slash makes segment 0 empty, so "/a/b/task".split gives ["", "a", "b", "task"] and
    // the task check finds index 3. Trailing empty segments are dropped by split.
    String[] pathSegments = servletPath.split("/");

    // Only the first matching branch runs. A path with task at index 3 that also contains webapi
    // gets only the task labels.
    if(isTaskOperation(pathSegments)) {
      addTaskOperationInfo(operationBuilder);
    } else if(isSitesOperation(pathSegments)) {
      // If segment 3 is sites but the path is too short for a site name, no label is added and the
      // method is used; webapi is not checked in that case.
      addSitesOrTempoInfo(operationBuilder, pathSegments);
    } else if(isDesignOperation(pathSegments)){
      addDesignOperationInfo(operationBuilder);
    } else if(isWebApiOperation(pathSegments)) {
      addWebapiOperationInfo(operationBuilder);
    }

    // The list can also be empty after the sites branch runs with a missing site name.
    if(operationBuilder.isEmpty()) {
      operationBuilder.add(httpRequest.getMethod());
    }

    return String.join(" - ", operationBuilder);
  }

  private static boolean isTaskOperation(String[] pathSegments) {
    return pathSegments.length > 3 && TASK_NAME.equals(pathSegments[3]);
  }

  private static boolean isSitesOperation(String[] pathSegments) {
    return pathSegments.length > 3 && SITES_NAME.equals(pathSegments[3]);
  }

  private static boolean isDesignOperation(String[] pathSegments) {
    return pathSegments.length > 6 && DESIGN_NAME.equals(pathSegments[6]);
  }

  private static boolean isWebApiOperation(String[] pathSegments) {
    // Unlike the other checks, this one ignores position: webapi at any segment matches.
    return Arrays.asList(pathSegments).contains("webapi");
  }

  private static void addTaskOperationInfo(List<String> operationBuilder) {
    operationBuilder.add(TEMPO_OR_SITES);
    operationBuilder.add(StringUtils.capitalize(TASK_NAME));
  }

  private static void addSitesOrTempoInfo(List<String> operationBuilder, String[] pathSegments) {
    String siteName = getSiteName(pathSegments);

    if(siteName != null) {
      // Comparing segment 5 with TEMPO_NAME selects both the label and which segment holds the
      // operation type.
      boolean isTempo = TEMPO_NAME.equals(siteName);
      String tempoOrSites = isTempo ? "Tempo" : "Sites";

      operationBuilder.add(tempoOrSites );

      String operationType = getOperationType(pathSegments, isTempo);
      if (ALLOWED_OPERATIONS.contains(operationType)) {
        operationBuilder.add(StringUtils.capitalize(operationType));
      }
    }
  }

  private static void addDesignOperationInfo(List<String> operationBuilder) {
    operationBuilder.add(StringUtils.capitalize(DESIGN_NAME));
  }

  private static void addWebapiOperationInfo(List<String> operationBuilder) {
    operationBuilder.add("WebApi");
  }

  private static String getSiteName(String[] pathSegments){
    if(pathSegments.length > 5) {
      return pathSegments[5];
    }
    return null;
  }

  /**
   * For a matched TEMPO_NAME site the type is at index 7, otherwise at index 8. For example,
   * "/a/b/sites/c/s1/d/e/records" has "s1" at index 5 and "records" at index 8, which gives "Sites
   * - Records". If the type segment is missing, null is returned and fails the allow-list.
   */
  private static String getOperationType(String[] pathSegments, boolean isTempo){
    String operationType = null;
    if(pathSegments.length > 7 && isTempo){
      operationType = pathSegments[7];
    } else if(pathSegments.length > 8) {
      operationType = pathSegments[8];
    }
    return operationType;
  }
}
