/*
 * Uploads local files to remote directories through an IWFileSystem and skips the work when
 * path-and-size checksums show the remote side is already current. uploadLocalResources first
 * compares an MD5 of all local files with one stored under the remote base dir. On a mismatch it
 * takes a lock file and stages files under a per-job staging directory. Once every file for a
 * remote parent directory has been staged, it moves that staged directory over the parent, with a
 * checksum file beside the files. When another job holds the lock, it polls until the lock goes
 * away or is old enough to delete, then calls uploadLocalResources again, bounded by a retry
 * counter kept across calls. cleanup removes the lock file and this job's staging directory.
 */
package io.milerix.awb.dispatcher.job;

import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance carries one job's state: the lock and staging paths are fixed in the constructor,
 * and retryCount is never reset, so every retry made through this instance counts against
 * maxRetries.
 */
public class ResourceHelper {
    private static Logger LOGGER = LoggerFactory.getLogger(ResourceHelper.class);

    private IWFileSystem fs;
    private String remoteResourcesBaseDir;
    private String remoteResourcesStagingDir;
    private String remoteResourceLockFile;
    private String jobId;
    /**
     * Milliseconds; it bounds how long waitAndRetryUploadResources polls, and it is also the age,
     * measured from the lock's stored timestamp, after which a held lock is deleted.
     */
    private long maxLockWaitTime;
    private int maxRetries;
    /**
     * Milliseconds acquireLock waits between writing the lock file and reading it back to see
     * whose job id is in it.
     */
    private long acquireLockWaitTime;
    /**
     * Milliseconds slept between two polls of the lock file.
     */
    private long lockWaitTimeInterval;
    private int retryCount = 0;

    public ResourceHelper(JobConf jobConf, IWFileSystem fs, String remoteResourcesBaseDir) {
        this.jobId = jobConf.getJobId();
        this.fs = fs;
        this.remoteResourcesBaseDir = remoteResourcesBaseDir;
        // The job id is the last path element, so jobs with different ids stage into different
        // directories and cleanup can delete just this job's one.
        this.remoteResourcesStagingDir = Util.combinePath(remoteResourcesBaseDir,"staging") + Constants.DIRECTORY_PATH_SEPARATOR + this.jobId;
        // Other instances treat the mere presence of this file as the lock being held.
        this.remoteResourceLockFile = Util.combinePath(remoteResourcesBaseDir,"lock.txt");
        this.acquireLockWaitTime = jobConf.getResourceUploadAcquireLockWaitTime();
        this.lockWaitTimeInterval = jobConf.getResourceUploadLockWaitTimeInterval();
        this.maxLockWaitTime = jobConf.getResourceUploadMaxLockWaitTime();
        this.maxRetries = jobConf.getResourceUploadMaxRetries();
    }

    /**
     * Uploads each local resource to its paired remote path, going through a per-job staging dir
     * and guarded by a lock file under the remote resource base dir.
     */
    public void uploadLocalResources(List<Pair<String,String>> localAndRemoteResourcePairList) throws IOException {
        if(localAndRemoteResourcePairList != null){
            List<String> localResourcesList = Util.getAllKeys(localAndRemoteResourcePairList);
            List<String> remoteResourcesList = Util.getAllValues(localAndRemoteResourcePairList);

            //Calculate checksum based on all the paths/files to decide
            String localResourcesAllPathChecksum = getLocalResourcesAllPathChecksum(localResourcesList);
            // Null when no all-path checksum file exists yet, which always sends control to the
            // locked upload branch.
            String remoteResourcesAllPathChecksum = getRemoteResourcesAllPathChecksum();
            // The stored string must equal the 32-character lowercase hex digest exactly; it is
            // written only at the end of a completed locked upload.
            if(remoteResourcesAllPathChecksum != null && remoteResourcesAllPathChecksum.equals(localResourcesAllPathChecksum)){
                LOGGER.info("Local resources all path checksum matches with remote resource all path checksum." +
                        "  Skipping uploading resources");
                return;
            } else {
                // On false, nothing is uploaded here; the else branch polls the lock and re-enters
                // this method.
                boolean isLockAcquired = acquireLock();
                if (isLockAcquired) {
                    LOGGER.info("Uploading resources.");
                    Map<String, String> localResourcesCheckSums = getLocalResourcesCheckSums(localAndRemoteResourcePairList);
                    // Parent dirs without a checksum file are absent from this map, so the lookup
                    // below yields null, the comparison fails and their files are uploaded.
                    Map<String, String> remoteResourcesParentDirsCheckSum = getRemoteResourcesParentDirsCheckSum(remoteResourcesList);
                    // Running digests per remote parent dir, fed in the same list order and with
                    // the same path-and-size input as getLocalResourcesCheckSums, so each one
                    // reaches the full checksum only once the last file for its dir has been
                    // staged.
                    Map<String, MessageDigest> currentLocalResourcesParentDirsCheckSumMap = new HashMap<>();
                    for (Pair<String, String> localAndRemoteResourcePair : localAndRemoteResourcePairList) {
                        String localFilePath = localAndRemoteResourcePair.getLeft();
                        String remoteFilePath = localAndRemoteResourcePair.getRight();
                        String localResourceCheckSumKey = getLocalResourceChecksumKey(localFilePath, remoteFilePath);
                        String remoteParentDir = new File(remoteFilePath).getParent();
                        String remoteCheckSumFilePath = Util.combinePath(remoteParentDir, "dt_path_checksum.txt");
                        //If the parent dir checksum file is present compare with localResources checkSum and skip uploading to save time.
                        if(localResourcesCheckSums.get(localResourceCheckSumKey).equals(
                                remoteResourcesParentDirsCheckSum.get(remoteParentDir))){
                            // The checksum covers the whole remote parent dir, so when it matches,
                            // every file of that dir is skipped, not just this one.
                            LOGGER.debug("Resource path checkSum file :  {}  exists and matches with local resource file " +
                                    "checksum. Skipping uploading resource {}.", remoteCheckSumFilePath, localFilePath);

                        } else {
                            try {
                                // Files go to the flattened staging copy of their parent dir, not
                                // to the live remote dir.
                                String remoteStagingParentDir = getRemoteStagingDir(remoteFilePath);
                                String remoteStagingFile = Util.combinePath(remoteStagingParentDir,new File(remoteFilePath).getName());
                                String remoteStagingCheckSumFilePath = Util.combinePath(remoteStagingParentDir, "dt_path_checksum.txt");
                                uploadResource(localFilePath, remoteStagingFile);
                                if(! currentLocalResourcesParentDirsCheckSumMap.containsKey(localResourceCheckSumKey)){
                                    currentLocalResourcesParentDirsCheckSumMap.put(localResourceCheckSumKey, initAndGetMessageDigest());
                                }
                                // Example: files a (10 bytes) and b (20 bytes) both bound for /r/x
                                // give a full key checksum over "a","10","b","20"; after staging
                                // a, the running digest covers only "a","10" and differs, and
                                // after b it matches, so the directory is published.
                                updateChecksumWithFileAttributes(currentLocalResourcesParentDirsCheckSumMap.get(localResourceCheckSumKey), localFilePath);
                                //Once the running digest of the staged files equals the full local checksum for this key,
                                //all files of this dir are staged: write the checksum and move the staging dir.
                                if (localResourcesCheckSums.get(localResourceCheckSumKey).equals(
                                        toHexString(((MessageDigest) currentLocalResourcesParentDirsCheckSumMap.get(localResourceCheckSumKey).clone()).digest()))) {
                                    // The comparison digests a clone because digest() resets a
                                    // MessageDigest; the running digest stays intact for later
                                    // files of the same dir. The checksum file is written into the
                                    // staging dir first so that it moves with the files.
                                    updateChecksum(localResourcesCheckSums.get(localResourceCheckSumKey),
                                            remoteStagingCheckSumFilePath
                                    );
                                    // move deletes any existing remote parent dir first, so the
                                    // published dir holds only what was staged plus the checksum
                                    // file.
                                    move(remoteStagingParentDir,remoteParentDir);
                                }

                            } catch (IOException | CloneNotSupportedException e) {
                                // Errors leave as unchecked exceptions, so releaseLock below is
                                // not reached and the lock file stays until cleanup runs or a
                                // waiter deletes it as expired.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    //If the uploading resources to staging is successful, then update the all path checksum
                    if (localResourcesAllPathChecksum != null){
                        String remoteAllPathChecksumPath = Util.combinePath(remoteResourcesBaseDir, "dt_path_checksum.txt");
                        // Written after every directory has been handled, so the fast-path skip at
                        // the top applies only to a fully finished upload.
                        updateChecksum(localResourcesAllPathChecksum, remoteAllPathChecksumPath);
                    }
                    releaseLock();
                } else {
                    //Resource upload in progress. Wait and retry.
                    waitAndRetryUploadResources(localAndRemoteResourcePairList);
                }
            }
        }
    }

    /**
     * Polls the lock file every lockWaitTimeInterval until it disappears, until its timestamp is
     * older than maxLockWaitTime, or until the accumulated wait passes maxLockWaitTime; each of
     * these ends in one retry. Example: with a 60000 limit and a 10000 interval, the loop checks
     * at waits of 0 to 60000, which is seven sleeps and 70000 ms at most.
     */
    private void waitAndRetryUploadResources(List<Pair<String, String>> localAndRemoteResourcePairList) throws IOException {
        LOGGER.info("Waiting for the lock on resource Path {}",remoteResourcesBaseDir);
        long waitTime = 0;
        boolean lockReleased = false;
        while(waitTime <= maxLockWaitTime) {
            sleep(lockWaitTimeInterval);
            waitTime += lockWaitTimeInterval;
            if(!fs.exists(this.remoteResourceLockFile)){
                LOGGER.info("Lock has been released. Retrying to upload resources");
                retryUploadResources(localAndRemoteResourcePairList);
                lockReleased = true;
                break;
            } else {
                //If the lock is older than the max lock wait time, we delete and release it.
                long diff = System.currentTimeMillis() - getLastUpdatedLockTime();
                // getLastUpdatedLockTime returns 0 if the file vanished after the exists check,
                // which makes diff exceed the limit and leads to a delete attempt.
                if (diff > maxLockWaitTime){
                    LOGGER.info("Lock duration has expired. Trying to forcefully release the lock");
                    fs.delete(remoteResourceLockFile);
                    LOGGER.info("Released lock on path {}" , remoteResourcesBaseDir);
                    // lockReleased stays false here, so the retry after the loop runs.
                    break;
                }
            }
        }
        //Retry if max lock wait time has expired.
        if(!lockReleased){
            LOGGER.info("Max lock wait time has expired. Retrying to upload resources");
            retryUploadResources(localAndRemoteResourcePairList);
        }
    }

    /**
     * Each retry is a nested call of uploadLocalResources. With maxRetries 2: count 0 becomes 1
     * and the method is called again, 1 becomes 2 and it is called again, then 2 < 2 fails and the
     * job aborts. That makes at most maxRetries + 1 calls.
     */
    private void retryUploadResources(List<Pair<String, String>> localAndRemoteResourcePairList) throws IOException {
        if(retryCount < this.maxRetries){
            retryCount++;
            uploadLocalResources(localAndRemoteResourcePairList);
        } else {
            LOGGER.info("Exceeded max retry count to upload resources. Aborting job.");
            throw new RuntimeException("Exceeded max retry count to upload resources");
        }
    }

    /**
     * Flattens the parent path into a single directory name under this job's staging dir, so the
     * whole staged dir can later be moved in one step.
     */
    private String getRemoteStagingDir(String remoteFilePath) {
        String remoteParentDir = new File(remoteFilePath).getParent();
        /*
        We remove the scheme for local file system.

        Example: With
            remoteParentDir = file:/00.00.00/merge
        and
            remoteResourcesStagingDir = file:/99.99.99/staging
        We should get
            remoteParentDirStagingDir = file:/99.99.99/staging/00.00.00_merge
         */
        remoteParentDir = Util.removeSchemeIfContains(remoteParentDir);
        return Util.combinePath(remoteResourcesStagingDir,
                remoteParentDir.replaceAll(Constants.DIRECTORY_PATH_SEPARATOR,"_"));
    }

    /**
     * Returns null for a null list and the digest of no input for an empty one. The result depends
     * on list order, and missing or non-regular files are skipped, so adding or removing a file
     * changes it.
     */
    private String getLocalResourcesAllPathChecksum(List<String> localResourcesList){
        if(localResourcesList != null) {
            MessageDigest messageDigest = initAndGetMessageDigest();
            for(String localFilePath: localResourcesList) {
                File file = new File(localFilePath);
                if ( file.exists() && file.isFile()) {
                    updateChecksumWithFileAttributes(messageDigest, localFilePath);
                }
            }
            return toHexString(messageDigest.digest());
        }
        return null;
    }

    /**
     * Returns the stored text as is, with no trimming, for an exact comparison by the caller.
     */
    private String getRemoteResourcesAllPathChecksum() throws IOException {
        String remoteAllPathChecksumPath = Util.combinePath(remoteResourcesBaseDir, "dt_path_checksum.txt");
        if( fs.exists(remoteAllPathChecksumPath)){
            return fs.readFileToString(remoteAllPathChecksumPath);
        }
        return null;
    }


    /**
     * Parses the local files and check all the files at each parent dir, compute checksum based on
     * file path and file size.
     *
     * The checksum of all files sharing a remote parent dir is stored under the key
     * <remote_parent_dir>.
     */
    private Map<String,String> getLocalResourcesCheckSums(List<Pair<String,String>> localAndRemoteResourcePairList) {

        // One hex checksum per remote parent dir, built from the digests in the map below.
        Map<String,String> parentDirsPathCheckSum = new HashMap<>();
        Map<String,MessageDigest> parentDirsPathDigest = new HashMap<>();
        if(localAndRemoteResourcePairList != null) {
            for (Pair<String,String> localAndRemotePair: localAndRemoteResourcePairList) {
                String localFilePath = localAndRemotePair.getLeft();
                String remoteFilePath = localAndRemotePair.getRight();
                File localFile = new File(localFilePath);
                // Missing local files add no key, so a dir whose files are all missing has no
                // entry.
                if ( localFile.exists() && localFile.isFile()) {
                    String localCheckSumKey = getLocalResourceChecksumKey(localFilePath, remoteFilePath);
                    if(! parentDirsPathDigest.containsKey(localCheckSumKey)) {
                        parentDirsPathDigest.put(localCheckSumKey, initAndGetMessageDigest());
                    }{
                        MessageDigest messageDigest = parentDirsPathDigest.get(localCheckSumKey);
                        updateChecksumWithFileAttributes(messageDigest, localFilePath);
                    }
                }
            }
            for (String localChecksumKey: parentDirsPathDigest.keySet()) {
                // digest() is called only once per key, after all files have been fed in list
                // order.
                byte[] digest = parentDirsPathDigest.get(localChecksumKey).digest();
                String checkSum = toHexString(digest);
                parentDirsPathCheckSum.put(localChecksumKey, checkSum);
            }

        }
        return parentDirsPathCheckSum;
    }

    private String getLocalResourceChecksumKey(String localFilePath, String remoteFilePath) {
        // File.getParent returns null when the remote path has no separator.
        String remoteDir = new File(remoteFilePath).getParent();
        // The key is the remote parent dir, so files from several local dirs that go to one
        // remote dir share one key and are staged and moved into place together.
        return remoteDir;
    }

    private Map<String,String>  getRemoteResourcesParentDirsCheckSum(List<String> remoteResourcesList) throws IOException {
        Map<String,String>  remoteResourcesParentDirsCheckSum = new HashMap<>();
        if(remoteResourcesList != null) {
            for (String remoteFilePath: remoteResourcesList) {
                String remoteResourceParentDir = new File(remoteFilePath).getParent();
                String remoteCheckSumFilePath = Util.combinePath(remoteResourceParentDir, "dt_path_checksum.txt");
                // A dir without a checksum file is left out of the map; duplicate dirs are read
                // again and overwrite their entry with the same value.
                if( fs.exists(remoteCheckSumFilePath)) {
                    String remoteCheckSum = fs.readFileToString(remoteCheckSumFilePath);
                    remoteResourcesParentDirsCheckSum.put(remoteResourceParentDir, remoteCheckSum);
                }
            }
        }
        return remoteResourcesParentDirsCheckSum;
    }



    private void uploadResource(String localFilePath, String remoteFilePath) throws IOException {
        // A new target gets its parent dir created first; an existing target is deleted before the
        // copy.
        if( ! fs.exists(remoteFilePath)){
            String remoteParentDir = new File(remoteFilePath).getParent();
            if(! fs.exists(remoteParentDir)){
                fs.mkdirs(remoteParentDir);
            }
        } else {
            fs.delete(remoteFilePath);
        }
        LOGGER.debug("Copying from local {} to remote {} ", localFilePath, remoteFilePath);
        fs.copyFromLocal(localFilePath, remoteFilePath);
    }

    /**
     * Any old checksum file is deleted, then the hex string is written as UTF-8 bytes.
     */
    private void updateChecksum(String checkSum, String remotePath) throws IOException {
        if(fs.exists(remotePath)){
            fs.delete(remotePath);
        }
        LOGGER.debug("Updating checksum. Remote checksum path : {}, Checksum : {} ", remotePath, checkSum);
        InputStream inputStream = new ByteArrayInputStream(checkSum.getBytes("UTF-8"));
        fs.write(remotePath, inputStream);
    }

    private void move(String source, String destination) throws IOException {
        // The whole existing destination dir is replaced, and a missing parent of the destination
        // is created before the move.
        if(fs.exists(destination)){
            fs.delete(destination);
        }
        String destinationParentDir = new File(destination).getParent();
        if( ! fs.exists(destinationParentDir)){
            fs.mkdirs(destinationParentDir);
        }
        LOGGER.info("Renaming {} to {}", source, destination);
        fs.move(source,destination);
    }

    /**
     * Only the path string (default charset bytes) and the decimal length feed the digest; the
     * file contents are never read. Example: /l/a of 10 bytes adds "/l/a" then "10". A missing
     * file leaves the digest unchanged.
     */
    private void updateChecksumWithFileAttributes(MessageDigest messageDigest, String filePath) {
        if(messageDigest == null){
            throw new IllegalArgumentException("Unable to update message digest. " +
                    "Message digest is null.");
        }
        File file = new File(filePath);
        if(file.exists()) {
            messageDigest.update(filePath.getBytes());
            String fileSize = String.valueOf(file.length());
            messageDigest.update(fileSize.getBytes());
        }
    }

    /**
     * Each call returns a new MD5 instance, since a MessageDigest keeps state between updates.
     */
    private static MessageDigest initAndGetMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; & 0xff turns -1 into 255, giving "ff". An MD5
     * digest of 16 bytes gives 32 characters.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes){
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Write-then-verify: if the lock file is absent, this job writes its id and timestamp, waits,
     * and reads the file back; the lock counts as acquired only if its own job id is still in it.
     */
    private boolean acquireLock() throws IOException {
        if(fs.exists(this.remoteResourceLockFile)) {
            LOGGER.info("Some other process has already acquired the lock on path {}",remoteResourcesBaseDir);
            return false;
        } else{
            LOGGER.info("Trying to acquire the lock on path {}",remoteResourcesBaseDir);
            JSONObject jsonObject = getLockData();
            InputStream inputStream = new ByteArrayInputStream(jsonObject.toJSONString().getBytes("UTF-8"));
            fs.write(this.remoteResourceLockFile, inputStream);
            // During this pause another job writing the same file replaces its content, and only
            // the job whose id remains proceeds.
            sleep(this.acquireLockWaitTime);
            String jsonData = fs.readFileToString(this.remoteResourceLockFile);
            jsonObject = parseLockData(jsonData);
            String jobId = (String) jsonObject.get("jobId");
            if(jobId.equals(this.jobId)){
                LOGGER.info("Acquired lock on path {}" , remoteResourcesBaseDir);
                return true;
            } else {
                LOGGER.info("Some other process has already acquired the lock on path {}",remoteResourcesBaseDir);
                return false;
            }
        }

    }

    /**
     * The file is deleted whichever job id it holds.
     */
    private void releaseLock() throws IOException  {
        fs.delete(this.remoteResourceLockFile);
        LOGGER.info("Released lock on path {} ",remoteResourcesBaseDir);
    }

    /**
     * Returns 0 when no lock file exists; json-simple parses whole numbers as Long, which makes
     * the cast valid.
     */
    private long getLastUpdatedLockTime() throws IOException  {
        if(fs.exists(this.remoteResourceLockFile)){
            String jsonData = fs.readFileToString(this.remoteResourceLockFile);
            JSONObject jsonObject = parseLockData(jsonData);
            return (long) jsonObject.get("lastUpdatedTimestamp");
        }
        return 0;
    }

    /**
     * lastUpdatedTimestamp is the write time in epoch milliseconds, the value waiters compare
     * against maxLockWaitTime.
     */
    private JSONObject getLockData() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("jobId",this.jobId);
        jsonObject.put("lastUpdatedTimestamp",System.currentTimeMillis());
        return jsonObject;
    }

    /**
     * Malformed lock content surfaces as an unchecked exception.
     */
    private JSONObject parseLockData(String jsonData){
        JSONParser parser = new JSONParser();
        try {
            return (JSONObject) parser.parse(jsonData);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An interrupt during a wait is rethrown unchecked and ends the upload.
     */
    private  void sleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the lock file if present and this job's staging dir; wraps IO errors as unchecked.
     */
    public void cleanup() {
        try {
            if (fs.exists(this.remoteResourceLockFile)) {
                fs.delete(this.remoteResourceLockFile);
                LOGGER.info("Released lock on path {}", remoteResourcesBaseDir);
            }
            if(fs.exists(this.remoteResourcesStagingDir)){
                fs.delete(this.remoteResourcesStagingDir);
                LOGGER.info("Deleted remote staging dir {}", remoteResourcesStagingDir);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
}
