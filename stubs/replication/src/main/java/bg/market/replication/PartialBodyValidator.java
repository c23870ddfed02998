// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.validation.AbstractBindingResult;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.SmartValidator;
import org.springframework.validation.beanvalidation.SpringValidatorAdapter;

/**
 * The MVC validator: the default bean validation, except that in a request with a
 * {@link KeepsUnsent} body the errors of top-level fields that were not sent are dropped.
 * Errors of sent fields and class-level errors stay.
 */
public class PartialBodyValidator implements SmartValidator {

    private final ObjectProvider<jakarta.validation.Validator> validators;
    private volatile SmartValidator delegate;

    public PartialBodyValidator(ObjectProvider<jakarta.validation.Validator> validators) {
        this.validators = validators;
    }

    @Override
    public boolean supports(Class<?> type) {
        return delegate().supports(type);
    }

    @Override
    public void validate(Object target, Errors errors) {
        validate(target, errors, new Object[0]);
    }

    @Override
    public void validate(Object target, Errors errors, Object... hints) {
        Set<String> sent = SentFields.current();
        if (sent == null) {
            delegate().validate(target, errors, hints);
            return;
        }
        BeanPropertyBindingResult all = new BeanPropertyBindingResult(target, errors.getObjectName());
        if (errors instanceof AbstractBindingResult binding) {
            all.setMessageCodesResolver(binding.getMessageCodesResolver());
        }
        delegate().validate(target, all, hints);
        for (ObjectError error : all.getAllErrors()) {
            if (error instanceof FieldError field) {
                if (!sent.contains(topLevel(field.getField()))) {
                    continue;
                }
                if (errors instanceof BindingResult binding) {
                    binding.addError(field);
                } else {
                    errors.rejectValue(field.getField(), field.getCode(), field.getArguments(), field.getDefaultMessage());
                }
            } else if (errors instanceof BindingResult binding) {
                binding.addError(error);
            } else {
                errors.reject(error.getCode(), error.getArguments(), error.getDefaultMessage());
            }
        }
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        // Lets MVC method validation reach the underlying jakarta.validation.Validator.
        return delegate().unwrap(type);
    }

    private static String topLevel(String field) {
        int end = field.length();
        for (int i = 0; i < field.length(); i++) {
            if (field.charAt(i) == '.' || field.charAt(i) == '[') {
                end = i;
                break;
            }
        }
        return field.substring(0, end);
    }

    private SmartValidator delegate() {
        SmartValidator current = delegate;
        if (current == null) {
            jakarta.validation.Validator validator = validators.getObject();
            current = validator instanceof SmartValidator smart ? smart : new SpringValidatorAdapter(validator);
            delegate = current;
        }
        return current;
    }
}
