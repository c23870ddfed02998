// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * Reads a {@link KeepsUnsent} body once, records its top-level field names for
 * {@link SentFields#current()} and hands the same bytes on to the converter.
 */
@ControllerAdvice
public class SentFieldsAdvice extends RequestBodyAdviceAdapter {

    private final ObjectMapper json;

    public SentFieldsAdvice(ObjectMapper json) {
        this.json = json;
    }

    @Override
    public boolean supports(MethodParameter parameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        return parameter.hasParameterAnnotation(KeepsUnsent.class);
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage message, MethodParameter parameter, Type targetType,
                                           Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        byte[] body = message.getBody().readAllBytes();
        Set<String> sent = new LinkedHashSet<>();
        try {
            JsonNode tree = json.readTree(body);
            if (tree != null && tree.isObject()) {
                tree.fieldNames().forEachRemaining(sent::add);
            }
        } catch (IOException notJson) {
            // the converter refuses the body itself
        }
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        if (request != null) {
            request.setAttribute(SentFields.ATTRIBUTE, Set.copyOf(sent), RequestAttributes.SCOPE_REQUEST);
        }
        HttpHeaders headers = message.getHeaders();
        return new HttpInputMessage() {
            @Override
            public InputStream getBody() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }
        };
    }
}
