package cse.config.server.validator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The rule of one item key, as its meta gives it: the value's type and whether it is required.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidatorMeta {

  private String type;

  private boolean required;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }
}
