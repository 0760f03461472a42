/*
 * Builds a 200 response that streams a file from disk as a download. The client sees it under the
 * given fileName, not under the stored file's own name.
 */
package tangram.lib.spring;

import java.io.File;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;

public class ResponseBuilder {

    /**
     * The file as a download under fileName, content type by the file name.
     */
    public static ResponseEntity<FileSystemResource> sendFile(File file, String fileName) {
        // The media type comes from fileName's extension, not from the stored file. An unknown
        // extension falls back to application/octet-stream.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName).build().toString())
                .contentType(MediaTypeFactory.getMediaType(fileName).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .body(new FileSystemResource(file));
    }
}
