/*
 * Describes one deposit request: content wrapped in a MemoryStream, the trustees and clients to
 * receive it, and options such as handle, time limits, retrieval and vote counts, group and
 * metadata. The constructor wraps the lists and map in unmodifiable views and then checks that the
 * options fit together, throwing DepositException when they do not. clone builds a new deposit
 * from fresh copies of the lists and map and reuses every other value.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.Deposit;
import com.wellerix.keytrustee.crypto.analyze.ContentAnalysis;
import com.wellerix.keytrustee.crypto.analyze.tools.MemoryStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deposit object - contains file to deposit, trustees and clients to distribute
 * the file to, as well as any additional settings.
 */
public final class DepositImpl implements Deposit {
  private final MemoryStream content;
  private final List<String> trustees;
  private final List<String> clients;
  private final String handle;
  private final String description;
  private final boolean recoverable;
  private final boolean url;
  private final Integer ttl;
  private final Integer ttb;
  private final Integer retrievals;
  private final Integer votes;
  private final boolean archive;
  private final String group;
  /**
   * Unlike the other fields this one is not final, but it is assigned only in the constructor.
   */
  private Map<String, String> metadata;
  private final String contentPath;
  private final String cert;
  private final ContentAnalysis analysis;

  /**
   * Constructor.  Validates the settings and throws a DepositException on an
   * invalid combination.
   */
  public DepositImpl(InputStream content,
                     List<String> trustees,
                     List<String> clients,
                     String handle,
                     String description,
                     boolean recoverable,
                     boolean url,
                     Integer ttl,
                     Integer ttb,
                     Integer retrievals,
                     Integer votes,
                     boolean archive,
                     String group,
                     Map<String, String> metadata,
                     String cert,
                     String contentPath,
                     ContentAnalysis analysis) {
    // The lists and map are wrapped, not copied. Collections.unmodifiable* throws
    // NullPointerException on null, so trustees, clients and metadata must be non-null, and later
    // changes to the caller's collections show through these views.
    this.content = new MemoryStream(content);
    this.trustees = Collections.unmodifiableList(trustees);
    this.clients = Collections.unmodifiableList(clients);
    this.handle = handle;
    this.description = description;
    this.recoverable = recoverable;
    this.url = url;
    this.ttl = ttl;
    this.ttb = ttb;
    this.retrievals = retrievals;
    this.votes = votes;
    this.archive = archive;
    this.group = group;
    this.metadata = Collections.unmodifiableMap(metadata);
    this.cert = cert;
    this.contentPath = contentPath;
    this.analysis = analysis;

    // Runs only after every field is set, because the check reads group and recoverable.
    validateDepositSettings();
  }

  /**
   * Validate deposit settings.  Throws a DepositException if an invalid
   * combination of settings is included in the deposit object, such as a group deposit
   * being marked non-recoverable.
   */
  private void validateDepositSettings() {
    // group deposits must be marked recoverable
    if (group != null && !group.isEmpty() && !recoverable) {
      // For example, group "ops" with recoverable false throws here. A null or empty group, or
      // recoverable true, passes.
      throw new DepositException("Group deposits must be marked as recoverable.");
    }
  }

  public boolean hasPath() {
    return contentPath != null;
  }

  @Override
  public boolean hasContentPath() {
    return contentPath != null;
  }

  @Override
  public String getContentPath() {
    return contentPath;
  }

  @Override
  public MemoryStream getContent() {
    return content;
  }

  @Override
  public List<String> getTrustees() {
    return trustees;
  }

  @Override
  public List<String> getClients() {
    return clients;
  }

  @Override
  public String getHandle() {
    return handle;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean isRecoverable() {
    return recoverable;
  }

  @Override
  public boolean isUrl() {
    return url;
  }

  @Override
  public Integer getTtl() {
    return ttl;
  }

  @Override
  public Integer getTtb() {
    return ttb;
  }

  @Override
  public Integer getRetrievals() {
    return retrievals;
  }

  @Override
  public Integer getVotes() {
    return votes;
  }

  @Override
  public boolean isArchive() {
    return archive;
  }

  @Override
  public String getGroup() {
    return group;
  }

  @Override
  public Map<String, String> getMetadata() {
    return metadata;
  }

  @Override
  public boolean hasAnalysis() {
    return analysis != null;
  }

  @Override
  public ContentAnalysis analysis() {
    return analysis;
  }

  @Override
  public String getCert() {
    return cert;
  }

  /**
   * Trustees, clients and metadata are copied into new collections before they are wrapped, so the
   * clone's views no longer follow the caller's original collections. The content MemoryStream and
   * the analysis object are shared, not copied. The constructor runs validation again on the new
   * instance.
   */
  @Override
  public Deposit clone() {
    List<String> trustees = new ArrayList<String>(this.trustees);
    List<String> clients = new ArrayList<String>(this.clients);
    Map<String, String> metadata = new HashMap<String, String>(this.metadata);

    return new DepositImpl(this.content, trustees, clients, this.handle, this.description, this.recoverable,
        this.url, this.ttl, this.ttb, this.retrievals, this.votes, this.archive, this.group,
        metadata, this.cert, this.contentPath, this.analysis);
  }
}
