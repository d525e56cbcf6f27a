/*
 * Copies gRPC message fields into the builders of GithubRepository and GithubPRData. Each
 * single-message method returns null for a null message. The list method maps element by element
 * through mapResponse. The two repository methods copy the same six fields from different message
 * types, and the two pull request methods do the same with three fields.
 */
package org.jalrenor.access.server.service.integration.github;

import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.springframework.stereotype.Component;

@Component
public class GithubGrpcMapperImpl implements GithubGrpcMapper {

    @Override
    public GithubRepository mapResponse(RepositoryOuterClass.Repository repository) {
        // Null in gives null out, so callers must allow for a null result.
        if ( repository == null ) {
            return null;
        }

        GithubRepository.GithubRepositoryBuilder githubRepository = GithubRepository.builder();

        githubRepository.id( repository.getId() );
        githubRepository.name( repository.getName() );
        githubRepository.url( repository.getUrl() );
        githubRepository.organization( repository.getOrganization() );
        githubRepository.defaultBranch( repository.getDefaultBranch() );
        githubRepository.installationId( repository.getInstallationId() );

        return githubRepository.build();
    }

    @Override
    public List<GithubRepository> mapResponse(List<RepositoryOuterClass.Repository> repositories) {
        // A null list yields null, not an empty list; an empty list yields an empty ArrayList.
        if ( repositories == null ) {
            return null;
        }

        // Sized to the input so the list never grows while filling. Input order is kept.
        List<GithubRepository> list = new ArrayList<GithubRepository>( repositories.size() );
        for ( RepositoryOuterClass.Repository repository : repositories ) {
            // A null element becomes a null entry, since mapResponse returns null for it.
            list.add( mapResponse( repository ) );
        }

        return list;
    }

    /**
     * Copies the same six fields as mapResponse, read from the GitHub-specific message type.
     */
    @Override
    public GithubRepository mapGithubResponse(GithubRepositoryOuterClass.GithubRepository repository) {
        if ( repository == null ) {
            return null;
        }

        GithubRepository.GithubRepositoryBuilder githubRepository = GithubRepository.builder();

        githubRepository.id( repository.getId() );
        githubRepository.name( repository.getName() );
        githubRepository.url( repository.getUrl() );
        githubRepository.organization( repository.getOrganization() );
        githubRepository.defaultBranch( repository.getDefaultBranch() );
        githubRepository.installationId( repository.getInstallationId() );

        return githubRepository.build();
    }

    @Override
    public GithubPRData map(RepositoryOuterClass.CreatePullRequestResponse response) {
        if ( response == null ) {
            return null;
        }

        // errorMessage is never set on this builder, so the built record holds null there.
        GithubPRData.GithubPRDataBuilder githubPRData = GithubPRData.builder();

        githubPRData.id( response.getId() );
        githubPRData.url( response.getUrl() );
        githubPRData.state( response.getState() );

        return githubPRData.build();
    }

    @Override
    public GithubPRData map(RepositoryOuterClass.GetPullRequestResponse response) {
        if ( response == null ) {
            return null;
        }

        // Same three-field copy as the CreatePullRequestResponse overload; only the source type
        // differs.
        GithubPRData.GithubPRDataBuilder githubPRData = GithubPRData.builder();

        githubPRData.id( response.getId() );
        githubPRData.url( response.getUrl() );
        githubPRData.state( response.getState() );

        return githubPRData.build();
    }
}
