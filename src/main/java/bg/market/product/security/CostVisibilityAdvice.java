package bg.market.product.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import java.util.regex.Pattern;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Strips cost figures from every JSON answer for a caller who may not see them
 * (see {@link CostVisibility}). Binary answers, such as the picture, pass unchanged.
 */
@ControllerAdvice
public class CostVisibilityAdvice implements ResponseBodyAdvice<Object> {

    /** The price-history answers, whose reasons carry markups and prices. */
    private static final Pattern PRICE_HISTORY = Pattern.compile("/api/products/([^/]+/)?price-history");

    private final ObjectMapper objectMapper;

    public CostVisibilityAdvice(ObjectMapper objectMapper) {
        // The tree keeps the scale of prices (2.5000 stays 2.5000).
        this.objectMapper = objectMapper.copy().configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return MappingJackson2HttpMessageConverter.class.isAssignableFrom(converterType);
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType contentType,
                                  Class<? extends HttpMessageConverter<?>> converterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        if (body == null || CostVisibility.seesCost()) {
            return body;
        }
        JsonNode tree = objectMapper.valueToTree(body);
        CostVisibility.strip(tree, PRICE_HISTORY.matcher(request.getURI().getPath()).matches());
        return tree;
    }
}
