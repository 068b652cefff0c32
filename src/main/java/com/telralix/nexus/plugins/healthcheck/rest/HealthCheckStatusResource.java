/*
 * Reports and changes the health check state of proxy repositories. GET visits every proxy
 * repository but keeps only Maven ones with release policy. For each, it fills a status DTO from
 * the report web server's properties, the configuration and the scheduled task, then lets every
 * HealthCheckStatusHook amend it. PUT enables a repository by scheduling its task, but only once
 * the EULA is accepted. The acceptance is either stored already or given through an
 * eulaAccepted=true query parameter. PUT disables a repository by stopping its task, and then
 * stores the flag in ConfigService. GET can also write to ConfigService when a repository is
 * enabled but has no task.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusListDTO;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.thoughtworks.xstream.XStream;

import java.util.List;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * REST Resource for managing health check status on repositories
 */
@Named("HealthCheckStatusResource")
@Singleton
@Path(HealthCheckStatusResource.RESOURCE_URI)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class HealthCheckStatusResource
    extends AbstractNexusPlexusResource
    implements PlexusResource
{
    public static final String RESOURCE_URI = "/healthCheckStatus";

    private final RepositoryRegistry repoRegistry;

    private final ConfigService config;

    private final HealthCheckTaskManager taskManager;

    private final WebServerManager webManager;

    // Called in list order for each included repository after its status is set, so each hook sees
    // the changes made by earlier hooks.
    private final List<HealthCheckStatusHook> statusHooks;

    private final EulaService eula;

    private final LicenseService license;

    private final Logger logger;

    @Inject
    public HealthCheckStatusResource(final RepositoryRegistry repoRegistry,
                                     final ConfigService config,
                                     final HealthCheckTaskManager taskManager,
                                     final WebServerManager webManager,
                                     final List<HealthCheckStatusHook> statusHooks,
                                     final EulaService eula,
                                     final LicenseService license,
                                     final Logger logger)
    {
        this.repoRegistry = repoRegistry;
        this.config = config;
        this.taskManager = taskManager;
        this.webManager = webManager;
        this.statusHooks = statusHooks;
        this.eula = eula;
        this.license = license;
        this.logger = logger;
        // Turns on PUT handling for this resource.
        setModifiable(true);
    }

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Both basic authentication and the nexus:healthcheck permission are required on this
        // path.
        return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:healthcheck]");
    }

    @Override
    public Object getPayloadInstance()
    {
        return new RepositoryHealthCheckStatusDTO();
    }

    @Override
    public void configureXStream(final XStream xstream)
    {
        XStreamConfiguration.configureXStream(xstream);
    }

    @GET
    public Object get(final Context context, final Request request, final Response response, final Variant variant)
        throws ResourceException
    {
        logger.debug("Getting repository health check status");
        // Built once per request, because its context root comes from this request.
        final RestUrlBuilder urlBuilder = new RestUrlBuilder(request);
        // Looked up once and copied into every repository's DTO.
        final boolean detailedReportSupported = license.isDetailedReportSupported();
        final List<ProxyRepository> proxyRepos = repoRegistry.getRepositoriesWithFacet(ProxyRepository.class);
        final RepositoryHealthCheckStatusListDTO dto = new RepositoryHealthCheckStatusListDTO();
        // Passing null checks only the stored acceptance, so a GET never records acceptance from a
        // query parameter.
        dto.setEulaAccepted(isEulaAccepted(null));
        for (final ProxyRepository proxyRepo : proxyRepos)
        {
            final RepositoryHealthCheckStatusDTO statusDto = buildDTO(proxyRepo, urlBuilder, detailedReportSupported);
            // buildDTO returns null for repositories that are not Maven release proxies, and those
            // are left out of the list.
            if (statusDto != null)
            {
                dto.addRepository(statusDto);
            }
        }
        return dto;
    }

    private RepositoryHealthCheckStatusDTO buildDTO(final ProxyRepository proxyRepo,
                                                    final RestUrlBuilder urlBuilder,
                                                    final boolean detailedReportSupported)
    {
        RepositoryHealthCheckStatusDTO dto = null;
        final MavenRepository mavenProxyRepo = proxyRepo.adaptToFacet(MavenRepository.class);
        // Non-Maven proxies and Maven proxies with any policy other than RELEASE skip the block
        // and yield null.
        if (mavenProxyRepo != null && mavenProxyRepo.getRepositoryPolicy().equals(RepositoryPolicy.RELEASE))
        {
            dto = new RepositoryHealthCheckStatusDTO();
            dto.setId(proxyRepo.getId());
            dto.setDetailedReportSupported(detailedReportSupported);
            // Stays null when no web server exists, and the hooks then receive null properties.
            Properties reportProps = null;
            final WebServerService webService = webManager.getWebServer(proxyRepo.getId());
            if (webService != null)
            {
                reportProps = webService.getBundleProperties();
                // Missing keys fall back to a 640 by 480 frame and zero issue counts. A value that
                // is not an integer makes Integer.valueOf throw NumberFormatException.
                dto.setIframeHeight(Integer.valueOf(reportProps.getProperty("height", "480")));
                dto.setIframeWidth(Integer.valueOf(reportProps.getProperty("width", "640")));
                dto.setSecurityIssueCount(Integer.valueOf(reportProps.getProperty("issues.security",
                    "0")));
                dto.setLicenseIssueCount(Integer.valueOf(reportProps.getProperty("issues.license",
                    "0")));
                dto.setHealthCheckSummaryUrl(urlBuilder.buildUrl(HealthCheckSummaryResource.RESOURCE_URI,
                    proxyRepo.getId(), "summary.html"));
            }

            // The first matching case wins: disabled in the configuration, then enabled but
            // without a task, then a task with a report bundle present, and otherwise analyzing.
            if (!config.isEnabled(proxyRepo.getId()))
            {
                dto.setStatus("disabled");
            }
            else if (taskManager.getTask(proxyRepo.getId()) == null)
            {
                // enabled in the configuration but no task is scheduled:
                // report it as disabled and fix the configuration
                dto.setStatus("disabled");
                config.setEnabled(proxyRepo.getId(), false);
            }
            else if (webService != null && webService.bundleExists())
            {
                // A scheduled task alone is not enough; without a web server or an existing
                // bundle, the repository is reported as analyzing.
                dto.setStatus("enabled");
            }
            else
            {
                dto.setStatus("analyzing");
            }
            // Hooks run for every included repository, whatever its status, after the built-in
            // fields are set.
            for (final HealthCheckStatusHook statusHook : statusHooks)
            {
                statusHook.updateStatus(dto, urlBuilder, proxyRepo, reportProps);
            }
        }
        return dto;
    }

    private class RestUrlBuilder
        implements HealthCheckStatusHook.UrlBuilder
    {
        private final Reference contextRoot;

        public RestUrlBuilder(final Request request)
        {
            // Captured once, so every buildUrl call for this request resolves against the same
            // root.
            contextRoot = getContextRoot(request);
        }

        @Override
        public String buildUrl(final String resourceURI, final String repositoryId, final String path)
        {
            // No slash is inserted between the resource URI and current, so the URI needs its own
            // trailing slash. For example, "/r/{repositoryId}/" with id "central" and path
            // "summary.html" gives "service/local/r/central/current/summary.html".
            final String p = "service/local" + resourceURI.replace("{repositoryId}", repositoryId)
                + AbstractHealthCheckWebContentResource.CURRENT_REPORT + '/' + path;
            // The relative path is resolved against the context root, and the target reference is
            // returned as a string.
            return createReference(contextRoot, p).getTargetRef().toString();
        }
    }

    @PUT
    public Object put(final Context context, final Request request, final Response response, final Object payload)
        throws ResourceException
    {
        final RepositoryHealthCheckStatusDTO dto = (RepositoryHealthCheckStatusDTO) payload;
        // Any status other than exactly "enabled", including null, is treated as a request to
        // disable.
        final boolean enabled = "enabled".equals(dto.getStatus());
        if (enabled)
        {
            // When the EULA is not accepted, no task is scheduled, the configuration is left
            // unchanged, and the reply is 409 with a message.
            if (!isEulaAccepted(request))
            {
                response.setStatus(Status.CLIENT_ERROR_CONFLICT,
                    "The End User License Agreement must be accepted before utilizing Repository Health Check functionality");
                return null;
            }
            // The task is scheduled or stopped before the flag is stored, so an exception there
            // leaves the stored configuration as it was.
            taskManager.scheduleTask(dto.getId());
        }
        else
        {
            taskManager.stopTask(dto.getId());
        }
        config.setEnabled(dto.getId(), enabled);
        // The request DTO is returned as it came in.
        return dto;
    }

    private boolean isEulaAccepted(final Request request)
    {
        // Stored acceptance is checked first; the query parameter is consulted only when it is not
        // set.
        if (eula.isEulaAccepted())
        {
            return true;
        }
        if (request != null)
        {
            final Form form = request.getResourceRef().getQueryAsForm();
            if (form != null)
            {
                final String result = form.getFirstValue("eulaAccepted");
                // The comparison ignores case, so eulaAccepted=TRUE also counts, and acceptEula is
                // called before returning true.
                if (result != null && result.equalsIgnoreCase("true"))
                {
                    eula.acceptEula();
                    return true;
                }
            }
        }
        return false;
    }
}
