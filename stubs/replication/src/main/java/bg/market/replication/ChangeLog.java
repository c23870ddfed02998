// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import jakarta.persistence.EntityManagerFactory;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Owns {@code change_log}: creates it and puts a trigger on the table of every {@link Replicated}
 * entity, so that each insert, update and delete appends a row with the writing transaction's id
 * ({@code tx}) and a growing {@code sequence}. Runs once at start-up; the EntityManagerFactory it
 * needs is built only after Flyway has migrated, so the tables exist by then. Idempotent.
 */
public class ChangeLog implements InitializingBean {

    private static final String SCHEMA = """
            CREATE TABLE IF NOT EXISTS change_log (
                sequence   BIGSERIAL PRIMARY KEY,
                tx         BIGINT      NOT NULL,
                table_name TEXT        NOT NULL,
                row_id     TEXT,
                operation  TEXT        NOT NULL,
                changed_at TIMESTAMPTZ NOT NULL DEFAULT now()
            );
            CREATE INDEX IF NOT EXISTS change_log_tx ON change_log (tx, sequence);
            CREATE OR REPLACE FUNCTION change_log_append() RETURNS trigger LANGUAGE plpgsql AS $$
            DECLARE
                rid TEXT;
            BEGIN
                IF TG_OP = 'DELETE' THEN
                    EXECUTE format('SELECT ($1).%I::text', TG_ARGV[0]) INTO rid USING OLD;
                ELSE
                    EXECUTE format('SELECT ($1).%I::text', TG_ARGV[0]) INTO rid USING NEW;
                END IF;
                INSERT INTO change_log (tx, table_name, row_id, operation)
                VALUES (pg_current_xact_id()::text::bigint, TG_TABLE_NAME, rid, TG_OP);
                RETURN NULL;
            END $$;
            """;

    private final EntityManagerFactory entityManagerFactory;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;

    public ChangeLog(EntityManagerFactory entityManagerFactory, JdbcTemplate jdbc, PlatformTransactionManager tx) {
        this.entityManagerFactory = entityManagerFactory;
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(tx);
    }

    @Override
    public void afterPropertiesSet() {
        List<String> statements = new ArrayList<>();
        // One store's instances may start together; the lock keeps their DDL apart.
        statements.add("SELECT pg_advisory_xact_lock(hashtext('change_log'))");
        statements.add(SCHEMA);
        entityManagerFactory.unwrap(SessionFactoryImplementor.class).getMappingMetamodel()
                .forEachEntityDescriptor(persister -> {
                    if (persister.getMappedClass().isAnnotationPresent(Replicated.class)
                            && persister instanceof AbstractEntityPersister entity) {
                        String table = entity.getTableName();
                        String plain = table.substring(table.lastIndexOf('.') + 1).replace("\"", "");
                        String id = entity.getIdentifierColumnNames()[0].replace("\"", "");
                        statements.add("CREATE OR REPLACE TRIGGER change_log_" + plain
                                + " AFTER INSERT OR UPDATE OR DELETE ON " + table
                                + " FOR EACH ROW EXECUTE FUNCTION change_log_append('" + id + "')");
                    }
                });
        transaction.executeWithoutResult(status -> statements.forEach(jdbc::execute));
    }
}
