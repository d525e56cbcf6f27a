package org.jalrenor.access.server.service.environments;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.grpc.Server;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.exception.EnvironmentConflictException;
import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.model.LifecycleStageEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.lifecycle.LifecycleService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.stubs.apptrust.AppTrustStandIn;
import org.jalrenor.stubs.router.RouterPortServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/** Environments and lifecycles as the default flags choose them: global stages in the database (v2). */
class EnvironmentsJobTest {

    private static final ApplicationContext context = AccessTestServer.context();
    /**
     * Static, so its received list fills up over all the tests; the checks therefore look for any
     * matching request.
     */
    private static final AppTrustStandIn appTrust = new AppTrustStandIn();
    private static Server router;
    private final EnvironmentServiceV2 environments = context.getBean(EnvironmentServiceV2.class);

    @BeforeAll
    static void startAppTrust() {
        // Started once before all tests and shut down after them.
        router = RouterPortServer.serve(AccessTestServer.ROUTER_PORT, List.of(), appTrust.service());
    }

    @AfterAll
    static void stopAppTrust() {
        router.shutdownNow();
    }

    @BeforeEach
    void admin() {
        Principals.loginAsAdmin(context);
    }

    /**
     * Reduces a list of stages to their names for the checks.
     */
    private static List<String> names(List<EnvironmentEntity> environments) {
        return environments.stream().map(EnvironmentEntity::getName).toList();
    }

    @Test
    void stagesAreCreatedRenamedReorderedAndDeleted() {
        environments.createEnvironment(EnvironmentEntity.builder().name("ENVQA").category(StageCategory.PROMOTE).build());
        // The rename is looked up by the old name.
        environments.renameEnvironment("ENVQA", "ENVSTAGE");
        assertThat(names(environments.getEnvironments())).contains("ENVSTAGE").doesNotContain("ENVQA");

        // Copied into a mutable list so the stage can be moved.
        List<EnvironmentEntity> reordered = new ArrayList<>(environments.getEnvironments());
        EnvironmentEntity stage = reordered.stream().filter(e -> e.getName().equals("ENVSTAGE")).findFirst().orElseThrow();
        reordered.remove(stage);
        reordered.addFirst(stage);
        // The whole list is passed in its new order, with ENVSTAGE first.
        environments.reOrderEnvironments(reordered);
        assertThat(names(environments.getEnvironments())).startsWith("ENVSTAGE");
        // The usage listing also holds the renamed stage.
        assertThat(environments.getGlobalEnvsWithUsage()).anyMatch(d -> d.getEnvironment().getName().equals("ENVSTAGE"));

        // The entity read back is used, so the delete finds the stored stage.
        environments.deleteEnvironment(stage);
        assertThat(names(environments.getEnvironments())).doesNotContain("ENVSTAGE");
    }

    @Test
    void aProjectStageIsNotRenamedToTheNameOfAGlobalStage() {
        ProjectService projects = context.getBean(ProjectService.class);
        projects.createProject(ProjectEntity.builder().projectKey("envp").name("envp").build());
        environments.createEnvironment(EnvironmentEntity.builder().name("envp-shared").category(StageCategory.PROMOTE).build());
        try {
            // A stage scoped to project envp, unlike the global envp-shared.
            environments.createEnvironment("envp", EnvironmentEntity.builder().name("envp-qa").category(StageCategory.PROMOTE).build());

            // Taking the global stage's name is a conflict.
            assertThatThrownBy(() -> environments.renameEnvironment("envp", "envp-qa", "envp-shared"))
                    .isInstanceOf(EnvironmentConflictException.class);
            // The refused rename leaves the project stage list unchanged.
            assertThat(names(environments.getEnvironments("envp"))).containsExactly("envp-qa");
        } finally {
            // Both the project and the global stage are removed even when an assertion fails.
            projects.deleteProject("envp");
            environments.deleteEnvironment(EnvironmentEntity.builder().name("envp-shared").build());
        }
    }

    @Test
    void stageChangesAreReportedToAppTrust() {
        environments.createEnvironment(EnvironmentEntity.builder().name("ENVAUDIT").category(StageCategory.CODE).build());

        // One request must record the create stage event for ENVAUDIT with a success result, sent
        // with a bearer authorization header.
        assertThat(appTrust.received).anySatisfy(r -> {
            assertThat(r.audit().getEventType()).isEqualTo("create stage");
            assertThat(r.audit().getSubjectName()).isEqualTo("ENVAUDIT");
            assertThat(r.audit().getResult()).isEqualTo("success");
            assertThat(r.authorization()).startsWith("Bearer ey");
        });
        // The stage is found again by name, then deleted.
        environments.deleteEnvironment(environments.getEnvironments().stream().filter(e -> e.getName().equals("ENVAUDIT"))
                .findFirst().orElseThrow());
    }

    @Test
    void dependabotIsToggledOnTheProductionStage() {
        // On true, one value in the returned map is true; on false, none is.
        environments.setDependabotConfig(true);
        assertThat(environments.getDependabotConfig()).containsValue("true");
        environments.setDependabotConfig(false);
        assertThat(environments.getDependabotConfig()).doesNotContainValue("true");
    }

    @Test
    void aLifecycleOrdersTheStagesOfEachCategory() {
        LifecycleService lifecycles = context.getBean(LifecycleService.class);
        environments.createEnvironment(EnvironmentEntity.builder().name("ENVUAT").category(StageCategory.PROMOTE).build());
        // Kept so the PROMOTE category can be restored at the end.
        LifecycleEntity before = lifecycles.getLifecycle("default");

        // only the promotion stages are the lifecycle's to order
        lifecycles.updateLifecycle("default", List.of(LifecycleCategoryEntity.builder().category(StageCategory.PROMOTE)
                .stages(List.of(LifecycleStageEntity.builder().stageName("ENVUAT").projectKey("default").build())).build()));

        // Only PROMOTE is checked, and it must hold ENVUAT alone.
        assertThat(lifecycles.getLifecycle("default").getCategories())
                .filteredOn(c -> c.getCategory() == StageCategory.PROMOTE).singleElement()
                .satisfies(c -> assertThat(c.getStages()).extracting(LifecycleStageEntity::getStageName).containsExactly("ENVUAT"));
        assertThat(appTrust.received).anyMatch(r -> r.audit().getEventType().equals("modify lifecycle"));
        // Puts back the PROMOTE categories that were read before the update.
        lifecycles.updateLifecycle("default", before.getCategories().stream().filter(c -> c.getCategory() == StageCategory.PROMOTE).toList());
    }
}
