/*
 * Declares the file operations the core model relies on: resolving paths in internal and external
 * directories, listing, copying, writing and deleting files, and obtaining local files for
 * documents, ids or URIs, downloading where needed. An implementation is passed to
 * Model.initialize and later reached through Model.files(). Only writeStringToFile and download
 * declare checked exceptions, so callers must handle failures of the other operations through
 * their return values.
 */
package com.talrerel.osmose.core.model.application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Document;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public interface FileApp {
  void delete(String fileFullPath);

  List<String> listFiles(String folderFullPath, String extension);

  String fileFor(DirectoryType directoryType, String filename);

  String directoryFor(DirectoryType directoryType);

  String externalFileFor(ExternalDirectoryType directoryType, String filename);

  String externalDirectoryFor(ExternalDirectoryType directoryType);

  String filePathOrUrl(String filename);

  Optional<String> file(Optional<Long> id, String uri);

  Optional<String> fileIfExist(Optional<String> id);

  /**
   * Takes an Optional, so a caller can pass an absent value directly instead of checking it first.
   */
  void deleteIfExist(Optional<String> nullableILocallyIndexedObject);

  String fileNoDownload(Document nullableDocument);

  String file(Document nullableDocument, boolean failUponMissingId);

  String copyFile(String path, String filename);

  void writeStringToFile(String string, String filepath) throws IOException;

  Optional<String> updateUniqueFile(
      Optional<String> idResult,
      Optional<String> uriResult,
      String newUriResult );

  String file(String uriResult, String folderFullPath);

  /**
   * The checksum is passed with the id and target folder, leaving any check of the downloaded
   * content to the implementation.
   */
  void download(Optional<Long> id, String folderFullPath, String checksum)
      throws FileNotFoundException, MalformedURLException;

  void clearFileCache();
}
