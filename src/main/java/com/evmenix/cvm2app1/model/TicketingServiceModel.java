/*
 * Holds the reply to a call that lists the available services under their groups: a result code
 * with its description plus a list of groups. Each group carries an int ID, four language-tagged
 * names and a list of ServicesInfoOut items. The nested Service class pairs such an item with
 * walk-in statistics, and its own ServiceEntity declares a further set of four name classes. The
 * classes only hold values; getters return what was set, null or 0 when unset.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class TicketingServiceModel {


    /**
     * Null until set; a caller reading the code through
     * getGetAvailableServicesInfoUnderGroupsResult() has to check for null first.
     */
    private GetAvailableServicesInfoUnderGroupsResultEntity GetAvailableServicesInfoUnderGroupsResult;
    /**
     * The caller's list is kept by reference and is null when never set, which is not the same as
     * an empty list of groups.
     */
    private List<ServiceGroupsOutEntity> ServiceGroupsOut;

    public GetAvailableServicesInfoUnderGroupsResultEntity getGetAvailableServicesInfoUnderGroupsResult() {
        return GetAvailableServicesInfoUnderGroupsResult;
    }

    public List<ServiceGroupsOutEntity> getServiceGroupsOut() {
        return ServiceGroupsOut;
    }

    public void setGetAvailableServicesInfoUnderGroupsResult(GetAvailableServicesInfoUnderGroupsResultEntity GetAvailableServicesInfoUnderGroupsResult) {
        this.GetAvailableServicesInfoUnderGroupsResult = GetAvailableServicesInfoUnderGroupsResult;
    }

    public void setServiceGroupsOut(List<ServiceGroupsOutEntity> ServiceGroupsOut) {
        this.ServiceGroupsOut = ServiceGroupsOut;
    }

    /**
     * Code is a primitive int, so an unset result reads 0, just like an explicit 0.
     */
    public static class GetAvailableServicesInfoUnderGroupsResultEntity {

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
     * One service group. Name1Entity..Name4Entity here resolve to the classes nested in this
     * group, not to those nested deeper in Service.ServiceEntity, so the two sets cannot be
     * swapped.
     */
    public static class ServiceGroupsOutEntity {

        /**
         * Unset, the group ID reads 0, so groups without an ID all compare equal on it.
         */
        private int ID;
        private Name1Entity Name1;
        private Name2Entity Name2;
        private Name3Entity Name3;
        private Name4Entity Name4;
        /**
         * Typed List<ServicesInfoOut>, not a list of the nested Service class, so a group's
         * entries do not carry the statistics that Service pairs with an item.
         */
        private List<ServicesInfoOut> Services;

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

        public List<ServicesInfoOut> getServices() {
            return Services;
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

        public void setServices(List<ServicesInfoOut> Services) {
            this.Services = Services;
        }

        /**
         * All four group name classes use String for Name, and each pairs it with its own Language
         * string; slot number and language are not tied together here.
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

        /**
         * Wraps one ServicesInfoOut item with its statistics. The field and the class share the
         * name Service, and the getter returns the field.
         */
        public static class Service {

            /**
             * Takes a ServicesInfoOut, not the ServiceEntity nested below, so a ServiceEntity
             * cannot be passed to setService.
             */
            private ServicesInfoOut Service;
            /**
             * Null until set; with no statistics attached, callers have to check before reading
             * the counts.
             */
            private ServiceStatisticsEntity ServiceStatistics;

            public ServicesInfoOut getService() {
                return Service;
            }

            public ServiceStatisticsEntity getServiceStatistics() {
                return ServiceStatistics;
            }

            public void setService(ServicesInfoOut Service) {
                this.Service = Service;
            }

            public void setServiceStatistics(ServiceStatisticsEntity ServiceStatistics) {
                this.ServiceStatistics = ServiceStatistics;
            }

            /**
             * Three primitive ints, so each count or time reads 0 when never set. No unit is fixed
             * here, and nothing keeps them non-negative.
             */
            public static class ServiceStatisticsEntity {

                /**
                 * Stored as given, with no link to NumberOfWaitingCustomersForWalkIn; nothing here
                 * computes one from the other.
                 */
                private int AverageServiceTime;
                private int AverageWaitingTimeForWalkIn;
                private int NumberOfWaitingCustomersForWalkIn;

                public int getAverageServiceTime() {
                    return AverageServiceTime;
                }

                public int getAverageWaitingTimeForWalkIn() {
                    return AverageWaitingTimeForWalkIn;
                }

                public int getNumberOfWaitingCustomersForWalkIn() {
                    return NumberOfWaitingCustomersForWalkIn;
                }

                public void setAverageServiceTime(int AverageServiceTime) {
                    this.AverageServiceTime = AverageServiceTime;
                }

                public void setAverageWaitingTimeForWalkIn(int AverageWaitingTimeForWalkIn) {
                    this.AverageWaitingTimeForWalkIn = AverageWaitingTimeForWalkIn;
                }

                public void setNumberOfWaitingCustomersForWalkIn(int NumberOfWaitingCustomersForWalkIn) {
                    this.NumberOfWaitingCustomersForWalkIn = NumberOfWaitingCustomersForWalkIn;
                }
            }

            /**
             * Nested inside Service and separate from TicketModel's ServiceEntity. It has an ID
             * and four String-typed names, and its name classes are distinct from the group's even
             * though their shape is the same.
             */
            public static class ServiceEntity {

                private int ID;
                /**
                 * Inside ServiceEntity this resolves to ServiceEntity.Name1Entity, the innermost
                 * class of that name, not ServiceGroupsOutEntity.Name1Entity.
                 */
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
                 * Same Language and Name pair as every other name class in this file, but a type
                 * of its own; both fields are null until set.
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
        }
    }
}
