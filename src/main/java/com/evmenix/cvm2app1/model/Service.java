package com.evmenix.cvm2app1.model;

/**
 * ID is boxed: callers compare it with equals() and collect it in a Set of Integer.
 */
public class Service {

    private Integer ID;
    private NameEntity Name1;
    private NameEntity Name2;
    private NameEntity Name3;
    private NameEntity Name4;

    public Integer getID() {
        return ID;
    }

    public NameEntity getName1() {
        return Name1;
    }

    public NameEntity getName2() {
        return Name2;
    }

    public NameEntity getName3() {
        return Name3;
    }

    public NameEntity getName4() {
        return Name4;
    }

    public static class NameEntity {

        private String Language;
        private String Name;

        public String getLanguage() {
            return Language;
        }

        public String getName() {
            return Name;
        }
    }
}
