/*
 * Dumps four permission tables into JSON files in a given directory, one file per table.
 * exportAllData calls exportFromTable once for each table and file pair, in a fixed order. Each
 * call reads every row with SELECT * and turns each row into a JSON object keyed by column name.
 * It then writes {tableName: [rows]} to the file. The JSON mapper comes from ModelMappingHelper,
 * and the query runs through the AccessJdbcHelper that the constructor takes from
 * SqlDaoHelperFactory.
 */
package org.jalrenor.access.server.db.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import software.amazon.awssdk.utils.CollectionUtils;

/**
 * Exports the legacy permission tables into JSON backup files, one file per table.
 */
@Repository
public class LegacyPermissionsDao {

  private static final Logger log = LoggerFactory.getLogger(LegacyPermissionsDao.class);

  /**
   * File names created inside backupDir; each pairs with the table constant of the same prefix in
   * exportAllData.
   */
  private static final String PERMISSIONS_BACKUP_FILE = "legacy.permission.backup.json";
  private static final String CUSTOM_DATA_BACKUP_FILE = "legacy.custom.data.backup.json";
  private static final String ACTIONS_BACKUP_FILE = "legacy.actions.backup.json";
  private static final String REFS_BACKUP_FILE = "legacy.ref.backup.json";

  /**
   * Tables read in full; each name is also the single top-level key of the JSON written for that
   * table.
   */
  private static final String PERMISSIONS_TABLE = "access_permissions";
  private static final String CUSTOM_DATA_TABLE = "access_permissions_custom_data";
  private static final String ACTIONS_TABLE = "access_permission_action";
  private static final String REFS_TABLE = "access_permissions_v2_ref";

  private final ModelMappingHelper mappingHelper;
  private final AccessJdbcHelper accessJdbcHelper;

  @Autowired
  public LegacyPermissionsDao(ModelMappingHelper mappingHelper,
                              SqlDaoHelperFactory sqlDaoHelperFactory) {
    this.mappingHelper = mappingHelper;
    // Only the JDBC helper is kept from the factory; exportFromTable uses it to run its SELECT.
    this.accessJdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
  }

  /**
   * @param backupDir existing destination directory
   */
  public void exportAllData(File backupDir) throws SQLException {
    // Tables are exported one at a time, so if one throws, the later ones are not exported, while
    // files already written stay on disk.
    exportFromTable(backupDir, PERMISSIONS_BACKUP_FILE, PERMISSIONS_TABLE);
    exportFromTable(backupDir, CUSTOM_DATA_BACKUP_FILE, CUSTOM_DATA_TABLE);
    exportFromTable(backupDir, ACTIONS_BACKUP_FILE, ACTIONS_TABLE);
    exportFromTable(backupDir, REFS_BACKUP_FILE, REFS_TABLE);
  }

  /**
   * Reads all rows of tableName and writes them as {tableName: [{column: value, ...}, ...]}; for
   * example, two rows with columns id and name give an array of two objects, each with keys id and
   * name.
   */
  private void exportFromTable(File backupDir, String fileName, String tableName) throws SQLException {
    JsonUtils mapper = mappingHelper.createJsonMapper();

    ObjectNode json = mapper.createObjectNode();
    ArrayNode array = json.arrayNode();
    File backupFile = new File(backupDir, fileName);

    // The table name goes straight into the SQL text, and exportAllData passes only the constants
    // above. Try-with-resources closes the ResultSet before the file is written.
    try (ResultSet resultSet = accessJdbcHelper.executeSelect("SELECT * FROM " + tableName)) {
      ResultSetMetaData md = resultSet.getMetaData();
      int numCols = md.getColumnCount();
      // Maps each column name to its java.sql.Types code; JDBC column indexes start at 1, hence
      // range(1, numCols + 1). A column whose metadata cannot be read is logged, mapped to null
      // and filtered out, so that column is absent from every row.
      Map<String, Integer> cols = IntStream.range(1, numCols + 1)
          .mapToObj(i -> {
            try {
              return Map.entry(md.getColumnName(i), md.getColumnType(i));
            } catch (SQLException e) {
              log.warn("Failed to get column name at index {}", i, e);
              return null;
            }
          })
          .filter(Objects::nonNull)
          .collect(CollectionUtils.toMap());
      while (resultSet.next()) {
        ObjectNode row = mapper.createObjectNode();
        for (Entry<String, Integer> entry : cols.entrySet()) {
          String columnName = entry.getKey();
          int columnType = entry.getValue();

          final Object o;
          // BLOB columns are read in full and decoded as UTF-8 text, and a SQL NULL blob becomes
          // JSON null; every other type is converted with the mapper's valueToTree.
          if (Types.BLOB == columnType) {
            Blob blob = resultSet.getBlob(columnName);
            if (blob == null) {
              o = row.nullNode();
            } else {
              byte[] bytes = blob.getBinaryStream().readAllBytes();
              o = row.textNode(IOUtils.toString(bytes, StandardCharsets.UTF_8.name()));
            }
          } else {
            o = mapper.valueToTree(resultSet.getObject(columnName));
          }

          row.set(columnName, (JsonNode) o);
        }
        array.add(row);
      }
    } catch (Exception e) {
      throw new SQLException(e);
    }
    // Rows are attached only after the loop finishes, so the file holds the whole table or is not
    // written at all.
    json.set(tableName, array);
    mapper.writeValue(backupFile, json);
  }
}
