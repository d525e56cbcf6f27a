/*
 * MapStruct mapper from central integration gRPC messages to GithubRepository and GithubPRData,
 * registered as a Spring bean. Unmapped target properties are ignored instead of reported, so
 * GithubPRData's errorMessage, which no source message supplies, stays unset.
 */
package org.jalrenor.access.server.service.integration.github;

import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass;

import java.util.List;

import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

/**
 * Maps central integration gRPC messages to the GitHub integration model.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE, componentModel = "spring")
public interface GithubGrpcMapper {

    GithubRepository mapResponse(RepositoryOuterClass.Repository repository);

    List<GithubRepository> mapResponse(List<RepositoryOuterClass.Repository> repositories);

    GithubRepository mapGithubResponse(GithubRepositoryOuterClass.GithubRepository repository);

    GithubPRData map(RepositoryOuterClass.CreatePullRequestResponse response);

    GithubPRData map(RepositoryOuterClass.GetPullRequestResponse response);
}
