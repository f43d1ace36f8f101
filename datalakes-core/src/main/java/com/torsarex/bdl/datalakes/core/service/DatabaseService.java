/*
 * Reads and writes Datalake documents by name through the Couchbase template, and queries a view
 * to list the datalakes of one owner's credential. createViews runs once after construction and
 * upserts the design document, so the view exists before getAllForCredentials queries it.
 */
package com.torsarex.bdl.datalakes.core.service;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.manager.view.DesignDocument;
import com.couchbase.client.java.manager.view.View;
import com.couchbase.client.java.view.DesignDocumentNamespace;
import com.couchbase.client.java.view.ViewOptions;
import com.couchbase.client.java.view.ViewScanConsistency;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.couchbase.core.CouchbaseTemplate;
import org.springframework.stereotype.Service;

/**
 * Stores the datalakes in Couchbase, one document per datalake whose id is its name. The datalakes
 * of an owner's credential are found through a view keyed by [userOwnerId, credentialsName].
 */
@Service
public class DatabaseService {

  private static final String designDocumentName = "datalakes";
  private static final String viewByCredentials = "byUserOwnerIdAndCredentialsName";
  /**
   * Emits only documents whose _class is the Datalake class name, with a key such as [7,
   * "aws-main"] and a null value, because rows are loaded again by id.
   */
  private static final String viewByCredentialsMapFunction = "function (doc, meta) { if (doc._class == '"
      + Datalake.class.getName() + "') { emit([doc.userOwnerId, doc.credentialsName], null); } }";

  private final CouchbaseTemplate couchbaseTemplate;

  @Autowired
  public DatabaseService(CouchbaseTemplate couchbaseTemplate) {
    this.couchbaseTemplate = couchbaseTemplate;
  }

  @PostConstruct
  public void createViews() {
    // The upsert replaces any design document of this name in the production namespace, so each
    // start brings the view back in line with the map function.
    getBucket().viewIndexes().upsertDesignDocument(new DesignDocument(designDocumentName,
        Collections.singletonMap(viewByCredentials, new View(viewByCredentialsMapFunction))), DesignDocumentNamespace.PRODUCTION);
  }

  /**
   * Returns null when there is no datalake with this name.
   */
  public Datalake get(String name) {
    return couchbaseTemplate.findById(Datalake.class).one(name);
  }

  /**
   * Throws DuplicateKeyException when the name is taken.
   */
  public Datalake create(Datalake datalake) {
    return couchbaseTemplate.insertById(Datalake.class).one(datalake);
  }

  public Datalake update(Datalake datalake) {
    // Writes the document whether or not one with this name exists, unlike create.
    return couchbaseTemplate.upsertById(Datalake.class).one(datalake);
  }

  public void delete(Datalake datalake) {
    couchbaseTemplate.removeById(Datalake.class).one(datalake.getName());
  }

  public List<Datalake> getAllForCredentials(Integer userOwnerId, String credentialName) {
    // REQUEST_PLUS makes the view include every write made before the query, so a datalake created
    // just before still shows up. Each row's id is loaded with get, and rows without an id, or
    // whose document was removed since indexing, come back null and are dropped.
    return getBucket().viewQuery(designDocumentName, viewByCredentials, ViewOptions.viewOptions()
            .key(JsonArray.from(userOwnerId, credentialName))
            .scanConsistency(ViewScanConsistency.REQUEST_PLUS))
        .rows().stream()
        .map(row -> row.id().map(this::get).orElse(null))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private Bucket getBucket() {
    return couchbaseTemplate.getCouchbaseClientFactory().getBucket();
  }
}
