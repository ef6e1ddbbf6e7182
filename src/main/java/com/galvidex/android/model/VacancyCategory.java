/*
 * Vacancy category record parsed from a JSON string; the id and name are fixed, and only the
 * vacancy count can change.
 */
package com.galvidex.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VacancyCategory implements Serializable {
  private static final long serialVersionUID = 5981957677716923890L;

  private final long id;
  private final String name;
  private int vacancyCount;

  private VacancyCategory(long id, String title, int vacancyCount) {
    this.id = id;
    this.name = title;
    setVacancyCount(vacancyCount);
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getVacancyCount() {
    return vacancyCount;
  }

  public void setVacancyCount(int vacancyCount) {
    this.vacancyCount = vacancyCount;
  }

  public static VacancyCategory parse(String jsonStr) throws JSONException {
    final JSONObject json = new JSONObject(jsonStr);
    // The JSON keys are title and cnt, which fill the name and the vacancy count. Any missing key
    // throws JSONException.
    return new VacancyCategory(json.getLong("id"), json.getString("title"), json.getInt("cnt"));
  }

  /**
   * Equality rests on the id alone.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof VacancyCategory && getId() == ((VacancyCategory)o).getId();
  }

}
