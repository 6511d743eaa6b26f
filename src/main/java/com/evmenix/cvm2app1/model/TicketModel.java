/*
 * Holds the reply to a ticket-issuing call as a tree of getter and setter classes. It carries a
 * result code with its description, and the ticket details: ticket number, queue length, a
 * free-form message, customer key/value pairs, and hall, segment and service records with four
 * language-tagged names each. Nothing here computes or checks anything, and every getter returns
 * its field as last set, so unset objects read as null and unset ints as 0. If filled by Gson, as
 * clsFeedbackQuestion in this package is, each field binds to the JSON key spelled exactly like
 * it, capital first letter included.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class TicketModel {

    /**
     * Null until set, so a caller reading getIssueTicketResult().getCode() needs a null check on
     * the first call.
     */
    private IssueTicketResultEntity IssueTicketResult;
    /**
     * Set separately from IssueTicketResult, and nothing here keeps the two consistent, so a
     * nonzero code can sit beside a filled ticket, or a zero code beside a null one.
     */
    private TicketInfoOutEntity TicketInfoOut;

    public IssueTicketResultEntity getIssueTicketResult() {
        return IssueTicketResult;
    }

    public TicketInfoOutEntity getTicketInfoOut() {
        return TicketInfoOut;
    }

    /**
     * Like every setter in this file, it keeps the reference it is given, so later changes made
     * through the caller's object show through this getter.
     */
    public void setIssueTicketResult(IssueTicketResultEntity IssueTicketResult) {
        this.IssueTicketResult = IssueTicketResult;
    }

    public void setTicketInfoOut(TicketInfoOutEntity TicketInfoOut) {
        this.TicketInfoOut = TicketInfoOut;
    }

    /**
     * Same Code/Description shape as the result class in TicketingServiceModel, but a separate
     * type, so an instance of one cannot be assigned where the other is expected.
     */
    public static class IssueTicketResultEntity {

        /**
         * A primitive int, so a reply that never sets it reads 0, which cannot be told apart from
         * an explicit 0.
         */
        private int Code;
        private String Description;

        public int getCode() {
            return Code;
        }

        public String getDescription() {
            return Description;
        }

        public void setCode(int Code) {
            this.Code = Code;
        }

        public void setDescription(String Description) {
            this.Description = Description;
        }
    }

    /**
     * Ticket details. Hall, Segment and Service each hold four name objects of their own nested
     * classes, while the ticket number and message stay plain strings.
     */
    public static class TicketInfoOutEntity {

        private String CustomMsg;
        private HallEntity Hall;
        /**
         * Read back exactly as stored, with no range check; unset it is 0, the same as a queue
         * reported empty.
         */
        private int NumberOfWaitingCustomers;
        private SegmentEntity Segment;
        private ServiceEntity Service;
        private String TicketNumber;
        /**
         * A list rather than a map, so duplicate keys and their order survive as given. A lookup
         * by key has to scan it, and the field is null until set.
         */
        private List<CustomerInformationEntity> CustomerInformation;

        public String getCustomMsg() {
            return CustomMsg;
        }

        public List<CustomerInformationEntity> getCustomerInformation() {
            return CustomerInformation;
        }

        public HallEntity getHall() {
            return Hall;
        }

        public int getNumberOfWaitingCustomers() {
            return NumberOfWaitingCustomers;
        }

        public SegmentEntity getSegment() {
            return Segment;
        }

        public ServiceEntity getService() {
            return Service;
        }

        public String getTicketNumber() {
            return TicketNumber;
        }

        public void setCustomMsg(String CustomMsg) {
            this.CustomMsg = CustomMsg;
        }

        /**
         * Stores the caller's list itself, so adding to that list afterwards also changes what
         * getCustomerInformation returns.
         */
        public void setCustomerInformation(List<CustomerInformationEntity> CustomerInformation) {
            this.CustomerInformation = CustomerInformation;
        }

        public void setHall(HallEntity Hall) {
            this.Hall = Hall;
        }

        public void setNumberOfWaitingCustomers(int NumberOfWaitingCustomers) {
            this.NumberOfWaitingCustomers = NumberOfWaitingCustomers;
        }

        public void setSegment(SegmentEntity Segment) {
            this.Segment = Segment;
        }

        public void setService(ServiceEntity Service) {
            this.Service = Service;
        }

        public void setTicketNumber(String TicketNumber) {
            this.TicketNumber = TicketNumber;
        }

        /**
         * Inside HallEntity, SegmentEntity and ServiceEntity, the simple name Name1Entity resolves
         * to the class nested in that same type. The three name sets are therefore distinct types,
         * and a hall name object cannot be passed to a segment's setName1.
         */
        public static class HallEntity {

            /**
             * Four slots with no rule tying a slot number to a language; each name object carries
             * its own Language string, so a caller looking for one language has to check that
             * field.
             */
            private Name1Entity Name1;
            private Name2Entity Name2;
            private Name3Entity Name3;
            private Name4Entity Name4;

            public Name1Entity getName1() {
                return Name1;
            }

            public Name2Entity getName2() {
                return Name2;
            }

            public Name3Entity getName3() {
                return Name3;
            }

            public Name4Entity getName4() {
                return Name4;
            }

            public void setName1(Name1Entity Name1) {
                this.Name1 = Name1;
            }

            public void setName2(Name2Entity Name2) {
                this.Name2 = Name2;
            }

            public void setName3(Name3Entity Name3) {
                this.Name3 = Name3;
            }

            public void setName4(Name4Entity Name4) {
                this.Name4 = Name4;
            }

            /**
             * Only this hall name class types Name as String. The other three hall name classes
             * use Object, so code reading slots 2 to 4 gets no String without a check or toString.
             */
            public static class Name1Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }

            public static class Name2Entity {

                private String Language;
                /**
                 * Object rather than String: getName returns whatever runtime type was stored, so
                 * callers need an instanceof check before casting.
                 */
                private Object Name;

                public String getLanguage() {
                    return Language;
                }

                public Object getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(Object Name) {
                    this.Name = Name;
                }
            }

            public static class Name3Entity {

                private String Language;
                private Object Name;

                public String getLanguage() {
                    return Language;
                }

                public Object getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(Object Name) {
                    this.Name = Name;
                }
            }

            public static class Name4Entity {

                private String Language;
                private Object Name;

                public String getLanguage() {
                    return Language;
                }

                public Object getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(Object Name) {
                    this.Name = Name;
                }
            }
        }

        /**
         * Segment record: an int ID, an untyped Identification and four names, all of whose name
         * classes use String for Name, unlike HallEntity.
         */
        public static class SegmentEntity {

            /**
             * Primitive int, so an unset segment reads ID 0.
             */
            private int ID;
            /**
             * Typed Object, so getIdentification returns whatever runtime type was stored, and
             * callers must check it before use.
             */
            private Object Identification;
            private Name1Entity Name1;
            private Name2Entity Name2;
            private Name3Entity Name3;
            private Name4Entity Name4;

            public int getID() {
                return ID;
            }

            public Object getIdentification() {
                return Identification;
            }

            public Name1Entity getName1() {
                return Name1;
            }

            public Name2Entity getName2() {
                return Name2;
            }

            public Name3Entity getName3() {
                return Name3;
            }

            public Name4Entity getName4() {
                return Name4;
            }

            public void setID(int ID) {
                this.ID = ID;
            }

            public void setIdentification(Object Identification) {
                this.Identification = Identification;
            }

            public void setName1(Name1Entity Name1) {
                this.Name1 = Name1;
            }

            public void setName2(Name2Entity Name2) {
                this.Name2 = Name2;
            }

            public void setName3(Name3Entity Name3) {
                this.Name3 = Name3;
            }

            public void setName4(Name4Entity Name4) {
                this.Name4 = Name4;
            }

            /**
             * Same shape as ServiceEntity.Name1Entity, yet a different type, so copying a name
             * between segment and service needs a new object and two setter calls.
             */
            public static class Name1Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }

            public static class Name2Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }

            public static class Name3Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }

            public static class Name4Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }
        }

        /**
         * Service record: an int ID and four String-typed names, without the Identification field
         * that SegmentEntity has.
         */
        public static class ServiceEntity {

            /**
             * Unset, this reads 0, so code matching services by ID can find an empty service where
             * 0 is a real ID.
             */
            private int ID;
            private Name1Entity Name1;
            private Name2Entity Name2;
            private Name3Entity Name3;
            private Name4Entity Name4;

            public int getID() {
                return ID;
            }

            public Name1Entity getName1() {
                return Name1;
            }

            public Name2Entity getName2() {
                return Name2;
            }

            public Name3Entity getName3() {
                return Name3;
            }

            public Name4Entity getName4() {
                return Name4;
            }

            public void setID(int ID) {
                this.ID = ID;
            }

            public void setName1(Name1Entity Name1) {
                this.Name1 = Name1;
            }

            public void setName2(Name2Entity Name2) {
                this.Name2 = Name2;
            }

            public void setName3(Name3Entity Name3) {
                this.Name3 = Name3;
            }

            public void setName4(Name4Entity Name4) {
                this.Name4 = Name4;
            }

            /**
             * Each service name class has the same Language and Name pair, and both are null until
             * set.
             */
            public static class Name1Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }

            public static class Name2Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }

            public static class Name3Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }

            public static class Name4Entity {

                private String Language;
                private String Name;

                public String getLanguage() {
                    return Language;
                }

                public String getName() {
                    return Name;
                }

                public void setLanguage(String Language) {
                    this.Language = Language;
                }

                public void setName(String Name) {
                    this.Name = Name;
                }
            }
        }

        /**
         * One key/value entry of CustomerInformation. Nothing enforces a non-null key or a unique
         * one.
         */
        public static class CustomerInformationEntity {
            private String Key;
            private String Value;

            public String getKey() {
                return Key;
            }

            public String getValue() {
                return Value;
            }

            /**
             * The parameter is lower-case key, so the bare Key on the left can only be the field;
             * no this is needed.
             */
            public void setKey(String key) {
                Key = key;
            }

            public void setValue(String value) {
                Value = value;
            }
        }
    }
}
