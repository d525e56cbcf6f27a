package org.jalrenor.access.server.service.communication.centralintegration;

import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreatePullRequestResponse;

import java.util.Map;

/**
 * The pull requests created, and the errors of those that failed, by repository full name.
 */
public record PullRequestCreationResult(Map<String, CreatePullRequestResponse> successfulPullRequests,
                                        Map<String, String> failedPullRequests) {
}
