/*
 * Entry point of a schema repository service built on Dropwizard. Bootstrap adds the rotation
 * bundle. run then builds a JDBI handle from configuration, times its queries into a private
 * registry reported over JMX, and creates on-demand DAOs. It hands the DAOs and the default
 * compatibility level to a Guice injector, which builds the schema resource. Jersey gets that
 * resource, a logging filter and a health check resource, and the lifecycle gets a managed service
 * tied to the rotation settings.
 */
package com.flipkart.flap.data.application;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jdbi.InstrumentedTimingCollector;
import com.flipkart.flap.commons.dropwizard.rotation.RotationBundle;
import com.flipkart.flap.data.common.AvroCompatibilityLevel;
import com.flipkart.flap.data.common.GsonUtil;
import com.flipkart.flap.data.common.JsonRenderer;
import com.flipkart.flap.data.common.JsonUtil;
import com.flipkart.flap.data.common.PlainTextRenderer;
import com.flipkart.flap.data.common.Renderer;
import com.flipkart.flap.data.configuration.SchemaRepoConfiguration;
import com.flipkart.flap.data.dao.SchemaRecordDao;
import com.flipkart.flap.data.dao.SchemaSubjectDao;
import com.flipkart.flap.data.resources.HealthCheckResource;
import com.flipkart.flap.data.resources.SchemaResource;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

import io.dropwizard.Application;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import org.skife.jdbi.v2.DBI;

public class SchemaRepoApplication extends Application<SchemaRepoConfiguration> {

  @Override
  public void initialize(final Bootstrap<SchemaRepoConfiguration> bootstrap) {
    // Adding the bundle here types its run against this configuration, so SchemaRepoConfiguration
    // must implement RotationBundleConfigurationProvider.
    bootstrap.addBundle(new RotationBundle());
  }

  @Override
  public void run(final SchemaRepoConfiguration configuration, final Environment environment)
      throws Exception {

    final DBIFactory factory = new DBIFactory();
    // The third argument is the name under which this database's health check and metrics are
    // registered with the environment.
    final DBI jdbi = factory.build(environment, configuration.getDataSchemaDB(), "mysql");

    // This registry is separate from the environment's own registry, so JDBI timings reach JMX but
    // not Dropwizard's admin metrics.
    final MetricRegistry registry = new MetricRegistry();
    enableJdbiMetrics(jdbi, registry);

    // onDemand DAOs open a handle for each call and release it afterwards, so one instance of each
    // can be bound into the injector.
    final SchemaRecordDao schemaRecordDao = jdbi.onDemand(SchemaRecordDao.class);
    final SchemaSubjectDao schemaSubjectDao = jdbi.onDemand(SchemaSubjectDao.class);
    // The configured name is resolved once here, so the injector binds a single level instance.
    final AvroCompatibilityLevel defaultCompatibilityLevel = AvroCompatibilityLevel
            .forName(configuration.getDefaultCompatibilityLevel());

    // The injector builds only SchemaResource; the health check resource and the logging filter
    // are created directly.
    final Injector injector = initializeBinding(schemaRecordDao, schemaSubjectDao, defaultCompatibilityLevel);
    // Gets the same rotation settings as the bundle, along with the environment's metric registry
    // and the configured concurrency limit.
    final HealthCheckResource healthCheckResource = new HealthCheckResource(configuration.getRotationBundleConfiguration(), environment.metrics(), configuration.getMaxConcurrency());
    environment.jersey().register(injector.getInstance(SchemaResource.class));
    environment.jersey().register(new CustomLoggerFilter(true));
    environment.jersey().register(healthCheckResource);
    // On stop, the managed service creates the rotation file, so a persistent instance restarts
    // out of rotation.
    environment.lifecycle().manage(new SchemaRepoManagedService(configuration.getRotationBundleConfiguration()));
  }

  public static void main(String[] args) throws Exception {
    // Dropwizard parses the command line, for example server with a config file, loads the
    // configuration and then calls initialize and run.
    new SchemaRepoApplication().run(args);
  }

  /**
   * Binds the two DAOs and the default level as fixed instances, so every injection point receives
   * the same objects.
   */
  public Injector initializeBinding(final SchemaRecordDao schemaRecordDao, final SchemaSubjectDao schemaSubjectDao,
                                    final AvroCompatibilityLevel defaultCompatibilityLevel) {
      return Guice.createInjector(new AbstractModule() {
          @Override
          protected void configure() {
              bind(SchemaRecordDao.class).toInstance(schemaRecordDao);
              bind(SchemaSubjectDao.class).toInstance(schemaSubjectDao);
              // The two Renderer bindings differ only by their Named qualifier, PlainText or Json,
              // so an injection point must carry the matching name.
              bind(Renderer.class).annotatedWith(Names.named("PlainText")).to(PlainTextRenderer.class);
              bind(Renderer.class).annotatedWith(Names.named("Json")).to(JsonRenderer.class);
              bind(AvroCompatibilityLevel.class).toInstance(defaultCompatibilityLevel);
              bind(JsonUtil.class).to(GsonUtil.class);
          }
      });
  }

  /**
   * Routes every JDBI statement timing into the given registry and starts a JMX reporter that
   * publishes that registry's metrics as MBeans.
   */
  public void enableJdbiMetrics(DBI jdbi, MetricRegistry registry) {
    jdbi.setTimingCollector(new InstrumentedTimingCollector(registry));
    final JmxReporter reporter = JmxReporter.forRegistry(registry).build();
    reporter.start();
  }

}
