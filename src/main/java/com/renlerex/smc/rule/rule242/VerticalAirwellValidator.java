/*
 * Decides which airwell requirements apply to an airwell and which of them it fails. The
 * constructor sorts the threshold rows by descending height. validate picks the first row whose
 * height does not exceed the airwell's and compares the airwell's area and width against that row.
 * It also adds contiguity and empty-area checks, and returns the outcomes with the required area
 * and width for reporting. AirwellThreshold is one table row, and ValidationResult carries the
 * outcome set.
 */
package com.renlerex.smc.rule.rule242;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

class VerticalAirwellValidator
{

    /**
     * Sorted copy, highest height first; validate depends on this order.
     */
    private final List<VerticalAirwellValidator.AirwellThreshold> thresholds;

    VerticalAirwellValidator(Collection<VerticalAirwellValidator.AirwellThreshold> thresholds)
    {
        // The comparator puts t2 before t1 to sort descending; rows with equal heights keep their
        // input order because sorting an ordered stream is stable.
        this.thresholds = thresholds.stream().sorted((t1, t2) -> Double.compare(t2.getHeight(), t1.getHeight()))
                                    .collect(Collectors.toList());
    }

    /**
     * Example with rows at heights 3, 10 and 20: an airwell 12 high uses the row at 10, and one 25
     * high uses the row at 20. An airwell 2 high matches no row, so area and width go unchecked
     * and the required values stay 0.
     */
    VerticalAirwellValidator.ValidationResult validate(AirwellSpace airwellSpace)
    {
        // Thresholds are sorted by descending height, so this picks the highest one not above the airwell.
        Optional<VerticalAirwellValidator.AirwellThreshold> optionalThreshold = thresholds.stream().filter(t -> t.getHeight() <= airwellSpace.getHeight()).findFirst();

        EnumSet<VerticalAirwellValidator.ValidationResult.ResultType> resultTypes = EnumSet.noneOf(VerticalAirwellValidator.ValidationResult.ResultType.class);
        double requiredWidth = 0, requiredArea = 0;

        // Contiguity is checked whatever the height, so it can fail even when no threshold row
        // applies.
        if (!airwellSpace.isContiguous()) {
            resultTypes.add(VerticalAirwellValidator.ValidationResult.ResultType.FAILED_CONTIGUOUS);
        }

        if (optionalThreshold.isPresent()) {

            // Check area and width criteria
            VerticalAirwellValidator.AirwellThreshold threshold = optionalThreshold.get();
            requiredWidth = threshold.getWidth();
            requiredArea = threshold.getArea();

            // Strict comparisons: exactly meeting the required area or width passes.
            if (airwellSpace.getArea() < requiredArea) {
                resultTypes.add(VerticalAirwellValidator.ValidationResult.ResultType.FAILED_AREA);
            }

            if (airwellSpace.getWidth() < requiredWidth) {
                resultTypes.add(VerticalAirwellValidator.ValidationResult.ResultType.FAILED_WIDTH);
            }

        }

        // If the airwell is empty, generate a separate warning result.
        if (airwellSpace.getArea() <= 0) {
            // Independent of the threshold, so an empty airwell under a row with a positive
            // required area gets both FAILED_AREA and this warning.
            resultTypes.add(VerticalAirwellValidator.ValidationResult.ResultType.WARN_EMPTY_AREA);
        }

        // The set is empty when every check passes; SUCCESS is never added here.
        return new VerticalAirwellValidator.ValidationResult(requiredArea, requiredWidth, resultTypes);
    }

    /**
     * One row of the airwell table: from this height upward, the minimum area and width.
     */
    static class AirwellThreshold
    {

        private final double height;

        private final double area;

        private final double width;

        AirwellThreshold(double height, double area, double width)
        {
            this.height = height;
            this.area = area;
            this.width = width;
        }

        double getHeight()
        {
            return height;
        }

        double getArea()
        {
            return area;
        }

        double getWidth()
        {
            return width;
        }
    }

    /**
     * Required area and width of the chosen row, both 0 when no row applied, plus the set of
     * outcomes.
     */
    static class ValidationResult
    {

        private final double width;

        private final double area;

        private final EnumSet<VerticalAirwellValidator.ValidationResult.ResultType> resultTypes;

        /**
         * Parameters are ordered area then width, unlike the field order.
         */
        private ValidationResult(double area, double width, EnumSet<VerticalAirwellValidator.ValidationResult.ResultType> resultTypes)
        {
            this.area = area;
            this.width = width;
            this.resultTypes = resultTypes;
        }

        double getWidth()
        {
            return width;
        }

        double getArea()
        {
            return area;
        }

        EnumSet<VerticalAirwellValidator.ValidationResult.ResultType> getResultTypes()
        {
            return resultTypes;
        }

        /**
         * Each outcome has an id, which is appended to a space UUID to key its result, plus
         * message keys for the result's name and description; SUCCESS has empty keys.
         */
        enum ResultType
        {
            SUCCESS("SUCCESS", "", ""),
            FAILED_AREA("FAILED_AREA", "Result.AirwellAreaTooSmall.Name", "Result.AirwellAreaTooSmall.Description"),
            FAILED_WIDTH("FAILED_WIDTH", "Result.AirwellWidthTooSmall.Name", "Result.AirwellWidthTooSmall.Description"),
            FAILED_CONTIGUOUS("FAILED_CONTIGUOUS", "Result.AirwellNotContiguous.Name", "Result.AirwellNotContiguous.Description"),
            WARN_EMPTY_AREA("WARN_EMPTY_AREA", "Result.AirwellEmptyArea.Name", "Result.AirwellEmptyArea.Description");

            private final String resultId;
            private final String uiNameIndentifier;
            private final String uiDescriptionIdentifier;

            ResultType(String resultId, String uiNameIndentifier, String uiDescriptionIdentifier)
            {
                this.resultId = resultId;
                this.uiNameIndentifier = uiNameIndentifier;
                this.uiDescriptionIdentifier = uiDescriptionIdentifier;
            }

            String getResultId()
            {
                return resultId;
            }

            String getUiNameIndentifier()
            {
                return uiNameIndentifier;
            }

            String getUiDescriptionIdentifier()
            {
                return uiDescriptionIdentifier;
            }
        }
    }
}
