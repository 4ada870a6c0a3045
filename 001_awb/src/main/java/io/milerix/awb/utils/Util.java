/*
 * Stateless static helpers. They expand classpath entries into file lists, delete files by regex,
 * and convert pair lists, name/value lists and maps. They also map objects to and from JSON with
 * Jackson, build and adjust paths and URIs, encode Base64 and hex, and generate random hex ids.
 * Each JSON helper builds a new ObjectMapper per call.
 */
package io.milerix.awb.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import io.milerix.awb.Constants;
import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
  private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

  public static List<String> getFileListFromClasspath(String classpath) {
    List<String> fileList = new ArrayList<>();
    if (classpath != null && !classpath.isEmpty()) {
      for (String path : classpath.split(Constants.CLASS_PATH_SEPARATOR)) {
        String libPath = path;
        if (path.endsWith("*")) {
          libPath = path.substring(0, path.length() - 1);
        }
        fileList.addAll(getFileList(libPath));
      }
    }
    return fileList;
  }


  public static List<String> getFileList(String path) {
    List<String> filePathList = new ArrayList<>();
    return getFileList(path, filePathList);
  }

  /**
   * Walks depth-first and adds only regular files, as absolute paths, to the shared accumulator. A
   * null or empty path returns the list unchanged. A trailing "*" is stripped at every level.
   */
  private static List<String> getFileList(String path, List<String> filePathList) {
    if (path == null || path.isEmpty()) {
      return filePathList;
    }

    if (path.endsWith("*")) {
      path = path.substring(0, path.length() - 1);
    }
    File file = new File(path);
    if (file.isFile()) {
      filePathList.add(file.getAbsolutePath());
    } else if (file.isDirectory()) {
      // listFiles returns null on an I/O error, so that directory is skipped.
      File[] listOfFiles = file.listFiles();
      if (listOfFiles != null) {
        for (int i = 0; i < listOfFiles.length; i++)
          getFileList(listOfFiles[i].getAbsolutePath(), filePathList);
      }
    }
    return filePathList;
  }

  public static void removeFilesMatchingPattern(
      String basePath,
      String filePattern) throws IOException {

    // The regex is matched against file names of direct children only, not recursively.
    // forceDelete also removes matching directories with their contents. A missing basePath gives
    // null and deletes nothing.
    FileFilter fileFilter = new RegexFileFilter(filePattern);
    File[] files = new File(basePath)
        .listFiles(fileFilter);
    if (files != null) {
      for (File file : files) {
        LOGGER.info("Removing files: {}", file);
        FileUtils.forceDelete(file);
      }
    }
  }

  /**
   * A null input gives null, not an empty list. Order is kept.
   */
  public static <T> List<T> getAllKeys(List<Pair<T, T>> pairList) {
    if (pairList != null) {
      List<T> keyList = new ArrayList<>();
      for (Pair<T, T> pair : pairList) {
        keyList.add(pair.getKey());
      }
      return keyList;
    }
    return null;
  }

  public static <T> List<T> getAllValues(List<Pair<T, T>> pairList) {
    if (pairList != null) {
      List<T> valueList = new ArrayList<>();
      for (Pair<T, T> pair : pairList) {
        valueList.add(pair.getValue());
      }
      return valueList;
    }
    return null;
  }

  /**
   * A null list gives an empty map. A later duplicate name overwrites an earlier one.
   */
  public static Map<String, String> toMap(List<KVPair> kvPairList) {
    Map<String, String> map = new HashMap<>();
    if (kvPairList != null) {
      for (KVPair kvPair : kvPairList) {
        map.put(kvPair.getName(), kvPair.getValue());
      }
    }
    return map;
  }

  public static <X, Y> Properties toProperties(Map<X, Y> map) {
    if (map == null) {
      return null;
    }
    Properties properties = new Properties();
    for (X key : map.keySet()) {
      // Entries with null values are skipped because Properties, a Hashtable, rejects null values.
      if (map.get(key) != null) {
        properties.put(key, map.get(key));
      }
    }
    return properties;
  }

  /**
   * Serializes fields of any visibility and ignores getters, omitting null fields.
   */
  public static String convertObjectToJson(Object object) {
    ObjectMapper mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    try {
      return mapper.writeValueAsString(object);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses a default mapper, so unknown JSON properties cause a failure. parse below ignores them.
   */
  public static <T> T convertJsonToObject(String objectJson, Class<T> clazz) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(objectJson, clazz);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> T parse(String input, Class<T> type) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return mapper.readValue(input, type);
  }

  /**
   * Joins the children with the separator and adds one between parent and children only when the
   * parent lacks a trailing one. With "/", combinePath("/a/", "b", "c") gives "/a/b/c". With no
   * children the result is the parent plus a trailing separator.
   */
  public static String combinePath(String parentPath, String... childPaths) {
    StringBuilder childPathBuilder = new StringBuilder();
    boolean isFirst = true;
    for (String childPath : childPaths) {
      if (isFirst) {
        childPathBuilder.append(childPath);
        isFirst = false;
      } else {
        childPathBuilder.append(Constants.DIRECTORY_PATH_SEPARATOR).append(childPath);
      }
    }
    if (parentPath.endsWith(Constants.DIRECTORY_PATH_SEPARATOR)) {
      return parentPath + childPathBuilder.toString();
    } else {
      return parentPath + Constants.DIRECTORY_PATH_SEPARATOR + childPathBuilder.toString();
    }
  }

  public static String addSchemeIfNotContains(String uri, String scheme) {
    if (containsScheme(uri)) {
      return uri;
    } else {
      return scheme + uri;
    }
  }

  public static String removeSchemeIfContains(String pathUri) {
    if (pathUri != null) {
      try {
        URI uri = new URI(pathUri);
        if (uri.getScheme() == null) {
          return pathUri;
        } else {
          return uri.getPath();
        }
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    } else {
      return pathUri;
    }
  }

  public static boolean containsScheme(String strUri) {
    if (strUri != null) {
      try {
        URI uri = new URI(strUri);
        if (uri.getScheme() == null) {
          return false;
        } else {
          return true;
        }
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    } else {
      return false;
    }
  }

  public static String encodeBase64(String inputString) {
    // getBytes and new String both use the platform default charset.
    return new String(Base64.getEncoder().encode(inputString.getBytes()));
  }

  public static String decodeBase64(String encodedString) {
    return new String(Base64.getDecoder().decode(encodedString));
  }

  public static String addSeparatorIfNotExists(String path){
    checkNotNull(path, "Path can not be null");
    if (!path.endsWith(Constants.DIRECTORY_PATH_SEPARATOR)) {
      path = path + Constants.DIRECTORY_PATH_SEPARATOR;
    }
    return path;
  }

  public static void checkNotNull(String path, String errorMessage) {
    Preconditions.checkNotNull(path, errorMessage);
  }

  public static String replaceNonAlplaNumericChars(String input, String replace){
    // Replaces each character that is not a letter, digit, underscore or space. The "\s" branch
    // also matches whitespace, including spaces. For example, "a b-c" with "_" becomes "a_b_c".
    return input.replaceAll("[^A-Za-z0-9_ ]|[\\s]", replace);
  }

  public static String toHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  public static String generateAndGetRandomId() {
    return getRandomHexString(24);
  }

  public static String getRandomHexString(int numChars){
    Random r = new Random();
    StringBuffer sb = new StringBuffer();
    // Integer.toHexString drops leading zeros, so each chunk adds one to eight characters. The
    // loop overshoots and the result is truncated to numChars, 24 for ids.
    while(sb.length() < numChars){
      sb.append(Integer.toHexString(r.nextInt()));
    }
    return sb.toString().substring(0, numChars);
  }
}
