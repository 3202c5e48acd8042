/*
 * Holds the caller's domain, project and project id, read once from the request headers through
 * ContextUtil. create rejects a request missing domain or project with IllegalInputException,
 * which ConfigDispatcher answers as 400. The project id is taken as it comes, even when null or
 * empty.
 */
package cse.common.identity;

import cse.common.https.ContextUtil;
import cse.common.util.IllegalInputException;

import io.vertx.core.MultiMap;

import org.springframework.util.StringUtils;

/**
 * Whose request it is: domain, project and project id, from the headers that authentication set.
 */
public class Identity {

  private final String domain;

  private final String project;

  private final String projectId;

  private Identity(String domain, String project, String projectId) {
    this.domain = domain;
    this.project = project;
    this.projectId = projectId;
  }

  public static Identity create(MultiMap headers) throws IllegalInputException {
    String domain = ContextUtil.getDomain(headers);
    String project = ContextUtil.getProjectName(headers);
    // StringUtils.isEmpty counts both null and "" as empty.
    if (StringUtils.isEmpty(domain) || StringUtils.isEmpty(project)) {
      throw new IllegalInputException("domain and project are required");
    }
    return new Identity(domain, project, ContextUtil.getProjectId(headers));
  }

  public String getDomain() {
    return domain;
  }

  public String getProject() {
    return project;
  }

  public String getProjectId() {
    return projectId;
  }
}
